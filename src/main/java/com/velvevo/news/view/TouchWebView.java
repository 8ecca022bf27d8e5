/*
 * WebView that answers vertical-scroll questions from the scroll offset, extent and range. It also
 * tracks zoom by polling every 50 ms on the view's message queue and calls an OnZoomListener when
 * the zoomed state flips. Polling starts when a listener is set or the view is made active, runs
 * its check only while active, and stops only when the listener is set to null.
 */
package com.velvevo.news.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;

public class TouchWebView extends WebView {
	private static final String TAG = "TouchWebView";
	
	private float mBaseScale;
	private OnZoomListener mZoomListener;
	private boolean mIsZoomed;
	private boolean mIsActive;

	public TouchWebView(Context context) {
		super(context);
	}

	public TouchWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public TouchWebView(Context context, AttributeSet attrs, int defStyle,
			boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
	}

	/**
	 * A negative direction asks about scrolling up, a positive one about scrolling down, and 0
	 * always gives false. Example: extent 800, offset 200 and range 1000 give 1000 < 1000, which
	 * is false, so the bottom is reached.
	 */
	public boolean canScrollVerticallyCompat(int direction) {
		boolean compat = false;

		int scrollY = computeVerticalScrollOffset();
		int scrollHeight = computeVerticalScrollExtent();
		int scrollRange = computeVerticalScrollRange();

		if (direction < 0) {
			compat = scrollY != 0;
		} else if (direction > 0) {
			compat = scrollHeight + scrollY < scrollRange;
		}

		return compat;
	}

	public interface OnZoomListener {
		void onZoomChanged(boolean zoomed);
	}

	/**
	 * Reposts itself every 50 ms whether or not the view is active; the listener is called only
	 * when the state differs from the previous poll.
	 */
	private Runnable mZoomRunnable = new Runnable() {

		@Override
		public void run() {
			if (mIsActive) {
				boolean prevValue = mIsZoomed;
				mIsZoomed = isZoomed();
				if (prevValue != mIsZoomed && mZoomListener != null) {
					Log.v(TAG, "zoom changed zoom = " + mIsZoomed);
					mZoomListener.onZoomChanged(mIsZoomed);
				}
			}
			postDelayed(this, 50);
		}
	};

	public void setOnZoomListener(OnZoomListener listener) {
		mZoomListener = listener;
		if (mZoomListener != null) {
			postDelayed(mZoomRunnable, 50);
		} else {
			removeCallbacks(mZoomRunnable);
		}
	}

	public void setActive(boolean active) {
		mIsActive = active;
		if (mIsActive) {
			postDelayed(mZoomRunnable, 50);
		}
	}

	/**
	 * Saves the current scale as the baseline that isZoomed compares against before Ice Cream
	 * Sandwich.
	 */
	public void loadStoreScale() {
		mBaseScale = getScale();
	}

	public boolean isZoomed() {
		boolean zoomed = false;
		int contentHeight = getContentHeight();
		int webViewHeight = getHeight();
		float scale = getScale();

		// Percent scale at which the whole content height fits the view: a view of 800 with
		// content of 1600 gives 50, so scale 1.0 (100) counts as zoomed. With content height 0,
		// the float division gives infinity, which the int cast turns into Integer.MAX_VALUE, so
		// this test never reports zoom.
		int hMinScale = (int) (((float) webViewHeight / (float) contentHeight) * 100.0f);
		if (hMinScale < (int) (scale * 100.0f))
			zoomed = true;

		// From Ice Cream Sandwich on, a page that cannot zoom out is never counted as zoomed; on
		// older versions the height test is replaced by a plain comparison with the scale saved by
		// loadStoreScale.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (!canZoomOut()) {
				zoomed = false;
			}
		} else {
			if (getScale() > mBaseScale) {
				zoomed = true;
			} else {
				zoomed = false;
			}
		}
		return zoomed;
	}
}
