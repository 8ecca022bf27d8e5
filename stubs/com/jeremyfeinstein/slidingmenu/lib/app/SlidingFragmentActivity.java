/*
 * Small working replacement for the SlidingMenu library's SlidingFragmentActivity, which no
 * registry here serves: an ActionBarSherlock fragment activity whose content lies over a
 * SlidingMenu. With the action bar sliding (the default) the whole screen slides; without, the
 * content below the bar slides and the bar stays.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {
	private SlidingMenu mSlidingMenu;
	private boolean mSlidingActionBar = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mSlidingMenu = new SlidingMenu(this);
		super.onCreate(savedInstanceState);
	}

	public void setBehindContentView(int layoutResID) {
		mSlidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, null));
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	/**
	 * Takes effect when onCreate has returned.
	 */
	public void setSlidingActionBarEnabled(boolean slidingActionBar) {
		// A call after onPostCreate is silently ignored here; the library throws
		// IllegalStateException then.
		mSlidingActionBar = slidingActionBar;
	}

	public void toggle() {
		mSlidingMenu.toggle();
	}

	public void showMenu() {
		mSlidingMenu.showMenu();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		ViewGroup parent = (ViewGroup) (mSlidingActionBar ? getWindow().getDecorView()
				: findViewById(android.R.id.content));
		View above = parent.getChildAt(0);
		parent.removeView(above);
		mSlidingMenu.setContent(above);
		parent.addView(mSlidingMenu);
	}

	/**
	 * Also finds the views of the menu, which is out of the window until onPostCreate.
	 */
	@Override
	public View findViewById(int id) {
		View view = super.findViewById(id);
		return view != null ? view : mSlidingMenu.findViewById(id);
	}
}
