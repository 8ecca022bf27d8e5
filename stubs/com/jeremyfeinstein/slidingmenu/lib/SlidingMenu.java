/*
 * Small working replacement for the SlidingMenu library's SlidingMenu, which no registry here
 * serves. The menu (behind) lies under the content (above); toggle, showMenu and a horizontal drag
 * slide the content aside by the width less the behind offset, and back. A drag works while
 * sliding is enabled and the touch mode is TOUCHMODE_FULLSCREEN.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	/**
	 * The library also has TOUCHMODE_MARGIN (0), its default, which drags only from the screen
	 * edge. This stub lacks it, starts in full-screen mode and drags in that mode alone.
	 */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private final int mTouchSlop;
	private final Paint mFadePaint = new Paint();
	private boolean mSlidingEnabled = true;
	private int mTouchMode = TOUCHMODE_FULLSCREEN;
	private int mBehindOffset;
	private int mShadowWidth;
	private Drawable mShadow;
	/**
	 * Scroll scale and fade degree start at 0 here, so the menu neither moves nor darkens until
	 * they are set; the library starts both at 0.33.
	 */
	private float mScrollScale;
	private float mFadeDegree;
	private boolean mShowing;
	private float mOffset;
	private boolean mDragging;
	private float mDownX;
	private float mDownY;
	private float mLastX;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		TypedArray background = context.obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		mAbove.setBackgroundDrawable(background.getDrawable(0));
		background.recycle();
		addView(mBehind);
		addView(mAbove);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenu(View menu) {
		mBehind.removeAllViews();
		mBehind.addView(menu);
	}

	public void setContent(View content) {
		mAbove.removeAllViews();
		mAbove.addView(content);
	}

	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
	}

	public void setTouchModeAbove(int mode) {
		mTouchMode = mode;
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadow = getResources().getDrawable(resId);
		invalidate();
	}

	/**
	 * How far the menu moves with the content: 0 keeps it still, 1 moves it as far.
	 */
	public void setBehindScrollScale(float scale) {
		mScrollScale = scale;
		slideTo(mOffset);
	}

	/**
	 * How dark the menu is while it is closed: 0 not at all, 1 black.
	 */
	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
		invalidate();
	}

	public boolean isMenuShowing() {
		return mShowing;
	}

	public void toggle() {
		if (mShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	public void showMenu() {
		mShowing = true;
		// Jumps straight to the open position; the library's showMenu scrolls there with an
		// animation, as do its showContent and toggle.
		slideTo(getMenuWidth(getWidth()));
	}

	public void showContent() {
		mShowing = false;
		slideTo(0);
	}

	private int getMenuWidth(int width) {
		return Math.max(0, width - mBehindOffset);
	}

	private void slideTo(float offset) {
		int menuWidth = getMenuWidth(getWidth());
		mOffset = Math.max(0, Math.min(offset, menuWidth));
		mAbove.setTranslationX(mOffset);
		mBehind.setTranslationX((mOffset - menuWidth) * mScrollScale);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mBehind.measure(MeasureSpec.makeMeasureSpec(getMenuWidth(getMeasuredWidth()), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (!mDragging) {
			slideTo(mShowing ? getMenuWidth(getWidth()) : 0);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int edge = (int) mOffset;
		if (edge > 0) {
			float closed = 1 - mOffset / getMenuWidth(getWidth());
			mFadePaint.setColor(Color.argb((int) (255 * mFadeDegree * closed), 0, 0, 0));
			canvas.drawRect(0, 0, edge, getHeight(), mFadePaint);
			if (mShadow != null) {
				mShadow.setBounds(edge - mShadowWidth, 0, edge, getHeight());
				mShadow.draw(canvas);
			}
		}
	}

	private boolean canDrag() {
		return mSlidingEnabled && mTouchMode == TOUCHMODE_FULLSCREEN;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!canDrag()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = event.getX();
			mDownY = event.getY();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - mDownX;
			if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(event.getY() - mDownY)) {
				mDragging = true;
				mLastX = event.getX();
			}
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!canDrag()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			mDragging = true;
			slideTo(mOffset + event.getX() - mLastX);
			mLastX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			if (mOffset > getMenuWidth(getWidth()) / 2) {
				showMenu();
			} else {
				showContent();
			}
			break;
		}
		return true;
	}
}
