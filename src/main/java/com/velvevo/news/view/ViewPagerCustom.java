/*
 * Switches between sideways and stacked paging by remapping touches rather than changing
 * ViewPager's paging logic. A lock flag makes the pager ignore touches altogether. In vertical
 * mode each event is mapped before the pager sees it and, when the pager only peeks at it, mapped
 * back for the children.
 */
package com.velvevo.news.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager whose pages can follow each other vertically, and which a lock keeps from paging by
 * touch.
 */
public class ViewPagerCustom extends ViewPager {

	private boolean mHorizontal = true;
	private boolean mLocked;

	public ViewPagerCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * false lays the pages out top to bottom: each page is moved from its place in the row to its
	 * place in the column, and a touch is handed to the pager with its axes swapped.
	 */
	public void setOrientation(boolean horizontal) {
		mHorizontal = horizontal;
		setOverScrollMode(OVER_SCROLL_NEVER);
		setPageTransformer(true, horizontal ? null : new PageTransformer() {
			@Override
			public void transformPage(View page, float position) {
				// Cancels the sideways shift the pager gives a page at position p and moves it p
				// heights down instead, so the next page (p=1) sits directly below.
				page.setTranslationX(page.getWidth() * -position);
				page.setTranslationY(page.getHeight() * position);
			}
		});
	}

	public void lock() {
		mLocked = true;
	}

	public void unlock() {
		mLocked = false;
	}

	private MotionEvent swapAxes(MotionEvent event) {
		if (!mHorizontal) {
			// Scales the point proportionally and swaps the axes, e.g. on a 400×800 view (100,
			// 600), three quarters down, becomes (300, 200), three quarters across.
			float x = event.getX() / getWidth() * getHeight();
			float y = event.getY() / getHeight() * getWidth();
			event.setLocation(y, x);
		}
		return event;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (mLocked) {
			return false;
		}
		boolean intercepted = super.onInterceptTouchEvent(swapAxes(event));
		// Applying the mapping again restores the original point, so children that receive this
		// event see its true coordinates.
		swapAxes(event);
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A locked pager neither steals nor handles touches, so they stay with the page.
		return !mLocked && super.onTouchEvent(swapAxes(event));
	}

	/**
	 * Vertically a news page keeps a drag while it can still scroll that way.
	 */
	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		if (!mHorizontal && v instanceof TouchWebView) {
			return ((TouchWebView) v).canScrollVerticallyCompat(-dx);
		}
		return super.canScroll(v, checkV, dx, x, y);
	}
}
