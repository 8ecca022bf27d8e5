/*
 * Shows loaded news items as pages of a ViewPagerCustom, each page a WebFragment whose
 * TouchWebView loads the item's file URI. onContentLoaded stores the news and marker arrays,
 * replaces the adapter and starts on the first unread item. Each page switch activates only that
 * page's web view, stamps mTimeSwitch and posts mRunRead. If the page is still selected DELAY_READ
 * later, the task marks it read in the markers, in PreferenceStorage, in the tracker and in
 * MainActivity. Pages pass their loading state to the activity only while shown, and zoom locks
 * the pager.
 */
package com.velvevo.activity;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.TextView;

import com.velvevo.news.News;
import com.velvevo.news.PreferenceStorage;
import com.velvevo.news.R;
import com.velvevo.news.view.TouchWebView;
import com.velvevo.news.view.ViewPagerCustom;

import java.util.ArrayList;
import java.util.Hashtable;

public class NewsListPagerFragment extends Fragment {
	private static final String TAG = "NewsListVerticalPagerFragment";
	/**
	 * Milliseconds a page must stay selected before it counts as read; used both as the post delay
	 * and as the minimum time since mTimeSwitch.
	 */
	private static final int DELAY_READ = 500;
	private ViewPagerCustom mPager;
	private LayoutInflater mInflater;
	private View mView;
	private WebFragmentAdapter mAdapter;
	private Runnable mRunRead;
	/**
	 * -1 until content arrives; the read task ignores negative values.
	 */
	private int mSelectedScreen = -1;
	private long mTimeSwitch;
	private boolean mIsShown;
	private News[] mNews;
	private boolean[] mMarkers;
	private View mLayoutWait;

	public NewsListPagerFragment() {
		// marks the currently selected screen as read
		mRunRead = new Runnable() {
			@Override
			public void run() {
				// While the wait layout is visible, further queued runs of this task are removed
				// from it; this run still goes on to the check below.
				if (null != mLayoutWait && mLayoutWait.getVisibility() == View.VISIBLE) {
					mLayoutWait.removeCallbacks(this);
				} else {
					if (null == getActivity()) {
						Log.e(TAG, "RunRead activity null");
						return;
					}
				}
				// Example: a switch at 1000 ms posts this task for 1500 ms. A swipe at 1300 ms
				// resets mTimeSwitch, so the first task sees 200 ms and skips, and only the task
				// posted at 1300 ms marks the new page.
				long time = System.currentTimeMillis();
				synchronized (NewsListPagerFragment.this) {
					// Marking needs loaded markers and a selected index within their length.
					if (time - mTimeSwitch >= DELAY_READ && mMarkers != null && mSelectedScreen >= 0 && mMarkers.length > mSelectedScreen) {
						Log.w(TAG, "RunRead " + mSelectedScreen + " " + mMarkers);
						if (!mMarkers[mSelectedScreen]) {
							Log.w(TAG, "set screen " + mSelectedScreen + " as read!");
							mMarkers[mSelectedScreen] = true;
							PreferenceStorage.getInstance(getActivity()).addReadId((int) mNews[mSelectedScreen].getId());
							((MainActivity) getActivity()).getTracker()
									.sendEvent(" informer ",
											" page read ",
											" id=" + mNews[mSelectedScreen].getId() + " title= "
													+ mNews[mSelectedScreen].getTitle(), 0L);
							((MainActivity) getActivity()).setItemRead(mSelectedScreen);
						}
					}
				}
			}
		};

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		mView = mInflater.inflate(R.layout.vertical_pager_fragment, null);
		mLayoutWait = mView.findViewById(R.id.layout_wait);
		mPager = (ViewPagerCustom) mView.findViewById(R.id.content_pager);
		mPager.setOrientation(false);
		mPager.setOnPageChangeListener(new ViewPagerCustom.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				try {
					// Ignores page changes while the fragment is not attached, since getActivity
					// is used below.
					if (!isAdded()) {
						Log.w(TAG, "");
						return;
					}
				} catch (Exception exception) {
					exception.printStackTrace();
					return;
				}

				// Every created page is deactivated first, so only the selected page's web view
				// ends up active. checkLoading then shows that page's loading state in the
				// activity.
				for (WebFragment item : mAdapter.mFragments.values()) {
					item.mWebView.setActive(false);
				}

				if (null != mAdapter.mFragments && null != mAdapter.mFragments.get(position)
						&& null != mAdapter.mFragments.get(position).mWebView) {
					mAdapter.mFragments.get(position).mWebView.setActive(true);
					mAdapter.mFragments.get(position).checkLoading();
				}

				// The task reads mSelectedScreen when it runs, so it sees the value set on the
				// next line. Tasks posted for earlier pages find too little time since this switch.
				mTimeSwitch = System.currentTimeMillis();
				mLayoutWait.postDelayed(mRunRead, DELAY_READ);
				mSelectedScreen = position;
				((MainActivity) getActivity()).setItemSelected(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		return mView;
	}

	public void onContentLoaded(News[] news, boolean[] markers) {
		if (getActivity() == null) {
			Log.e(TAG, "onContentLoaded getActivity() = null!!!");
			return;
		}
		if (news == null || markers == null) {
			Log.e(TAG, "onContentLoaded error news/markers array! " + news + " " + markers);
			return;
		}
		mNews = news;
		mMarkers = markers;
		mPager.setVisibility(View.VISIBLE);
		mLayoutWait.setVisibility(View.GONE);
		if (mAdapter != null) {
			// the pages of earlier content go, or the new adapter would find them by position
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			for (WebFragment item : mAdapter.mFragments.values()) {
				transaction.remove(item);
			}
			transaction.commitAllowingStateLoss();
			// Runs the removals now, before the new adapter asks the fragment manager for pages.
			getFragmentManager().executePendingTransactions();
		}
		mAdapter = new WebFragmentAdapter(getFragmentManager());
		mPager.setAdapter(mAdapter);

		// With no unread item the pager starts on the last one; an empty array gives -1, which the
		// read task's bounds check skips.
		int currentPosition = mNews.length - 1;

		// start at the first item that has not been read yet
		ArrayList<Integer> listReadIds = PreferenceStorage.getInstance(getActivity()).getReadIdsInteger();
		for (int i = 0; i < mNews.length; i++) {
			// The int cast makes the autoboxed value an Integer: indexOf compares with equals, and
			// a boxed Long never equals an Integer. Example: with five items whose first two ids
			// are stored, the loop stops at i = 2.
			if (listReadIds.indexOf((int) mNews[i].getId()) < 0) {
				currentPosition = i;
				break;
			}
		}

		mSelectedScreen = currentPosition;
		mPager.setCurrentItem(currentPosition, true);
		((MainActivity) getActivity()).setItemSelected(currentPosition);
		// Schedules the read check for the starting page; mTimeSwitch is left as it was.
		mLayoutWait.postDelayed(mRunRead, DELAY_READ);
	}

	private class WebFragmentAdapter extends FragmentPagerAdapter {

		/**
		 * Pages by position, filled in getItem; the outer fragment finds the current page's web
		 * view and client through this map.
		 */
		private final Hashtable<Integer, WebFragment> mFragments;

		public WebFragmentAdapter(FragmentManager fm) {
			super(fm);
			mFragments = new Hashtable<Integer, WebFragment>();

		}

		@Override
		public Fragment getItem(int position) {
			// Called only for positions the fragment manager holds no page for. The news item and
			// position travel in the arguments bundle, while parent and pager are set directly.
			WebFragment fragment = new WebFragment();
			fragment.setPosition(position);
			fragment.setParent(NewsListPagerFragment.this, mPager);
			Bundle b = new Bundle();
			b.putParcelable(WebFragment.EXTRA_NEWS_ITEM, mNews[position]);
			b.putInt(WebFragment.EXTRA_POSITION, position);
			fragment.setArguments(b);
			mFragments.put(Integer.valueOf(position), fragment);
			return fragment;
		}

		@Override
		public int getCount() {
			return mNews != null ? mNews.length : 0;
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	public static final class WebFragment extends Fragment {
		public static final String EXTRA_NEWS_ITEM = "news_item";
		public static final String EXTRA_POSITION = "position";
		private TouchWebView mWebView;

		private News mNewsItem;
		private View mView;
		NewsListPagerFragment mParent;
		private NewsWebViewClient mWebClient;
		ViewPagerCustom mPagerParent;
		int mPosition;
		boolean mLoading;

		public void setParent(NewsListPagerFragment parent, ViewPagerCustom pager) {
			this.mParent = parent;
			this.mPagerParent = pager;
		}

		public WebFragment() {
		}

		public void setPosition(int position) {
			this.mPosition = position;
		}

		public void checkLoading() {
			if (getActivity() != null) {
				// Only the page the pager currently shows may drive the activity's loading
				// indicator.
				if (mPagerParent.getCurrentItem() == mPosition) {
					((MainActivity) getActivity()).setLoading(mLoading);
				}
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			Bundle b = getArguments();
			View retView = null;
			Log.i(TAG, "onCreateView arg=" + b);
			// Without arguments an empty View is returned and none of the web view fields are set.
			if (b == null) {
				retView = new View(getActivity());
			} else {
				mNewsItem = (News) b.getParcelable(EXTRA_NEWS_ITEM);
				Log.w(TAG, "onCreateView " + mNewsItem.getTitle());

				mView = inflater.inflate(R.layout.news_pager_vertical_item, container, false);

				mWebView = (TouchWebView) mView.findViewById(R.id.touchwebview);

				mWebView.getSettings().setAllowFileAccess(true);
				mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
				mWebView.getSettings().setJavaScriptEnabled(true);
				mWebView.getSettings().setBuiltInZoomControls(true);
				// Hides the on-screen zoom buttons while pinch zoom stays on; the call is skipped
				// below ICE_CREAM_SANDWICH.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					mWebView.getSettings().setDisplayZoomControls(false);
				}
				mWebView.getSettings().setSupportZoom(true);
				mWebView.getSettings().setSaveFormData(false);
				mWebView.getSettings().setSavePassword(false);

				mWebClient = new NewsWebViewClient(getActivity(), mNewsItem.getFileUri(), mWebView);
				mWebClient.setOnPageLoadedListener(new NewsWebViewClient.OnPageLoadedListener() {

					@Override
					public void onPageLoaded(boolean error) {
						Log.i(TAG, "onPageLoaded");
						// mLoading is kept even for pages not shown, so checkLoading can report it
						// once this page is selected.
						mLoading = false;
						if (null != getActivity() && null != mPagerParent) {
							if (mPagerParent.getCurrentItem() == mPosition) {
								((MainActivity) getActivity()).setLoading(false);
							}
						}
					}

					@Override
					public void loadStarted() {
						Log.i(TAG, "loadStarted");
						mLoading = true;
						if (null != getActivity() && null != mPagerParent) {
							if (mPagerParent.getCurrentItem() == mPosition) {
								((MainActivity) getActivity()).setLoading(true);
							}
						}
					}
				});
				mWebView.setWebViewClient(mWebClient);

				mWebView.loadUrl(mNewsItem.getFileUri());

				mWebView.setOnZoomListener(new TouchWebView.OnZoomListener() {

					@Override
					public void onZoomChanged(boolean zoom) {
						Log.i(TAG, "onZoomChanged " + zoom);
						// Forwarded to the parent, which locks the pager and the activity's
						// sliding menu while zoomed.
						mParent.zoomDetected(zoom);
					}
				});

				retView = mView;
			}
			return retView;
		}

		@Override
		public void onResume() {
			super.onResume();
			mWebClient.resetAppClub();
		}
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume()");
		super.onResume();
		mIsShown = true;
	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause()");
		super.onPause();
		mIsShown = false;
	}

	/**
	 * Reuses the wait layout as an error panel, with the spinner hidden and the message shown;
	 * while it is visible, mRunRead drops its queued runs.
	 */
	public void errorShow(final int resId) {
		if (null != mLayoutWait && mView != null) {
			mLayoutWait.setVisibility(View.VISIBLE);
			mView.findViewById(R.id.progress_large).setVisibility(View.GONE);
			TextView txtLoad = (TextView) mView.findViewById(R.id.txt_load_news);
			txtLoad.setText(resId);
			txtLoad.setVisibility(View.VISIBLE);
		} else {
			Log.i(TAG, "errorShow can't show error code - fragment isn't shown");
		}
	}

	/**
	 * The spinner and the loading text are shown here, in the same layout that errorShow uses.
	 */
	public void setLoading() {
		if (mView != null) {
			mLayoutWait.setVisibility(View.VISIBLE);
			mView.findViewById(R.id.progress_large).setVisibility(View.VISIBLE);
			TextView txtLoad = (TextView) mView.findViewById(R.id.txt_load_news);
			txtLoad.setText(R.string.load_news);
			txtLoad.setVisibility(View.VISIBLE);
		}
	}

	public void stopLoading() {
		Log.i(TAG, "stopLoading " + mIsShown);
		if (null != mLayoutWait) {
			mLayoutWait.setVisibility(View.GONE);
		}
	}

	/**
	 * Locks on the fragment, as the read task's block does, so mSelectedScreen cannot change while
	 * that block marks a page. A position at or beyond the page count is ignored, but the pager is
	 * unlocked in every case.
	 */
	synchronized public void selectPosition(int position) {
		if (null == getActivity())
			return;

		if (null != mPager && null != mAdapter && mAdapter.getCount() > position) {
			mPager.setCurrentItem(position);
			mSelectedScreen = position;
		}
		mPager.unlock();

	}

	public void zoomDetected(boolean ifZoomed) {
		Log.i(TAG, "zoomDetected " + ifZoomed);
		if (ifZoomed) {
			mPager.lock();
		} else {
			mPager.unlock();
		}
		((MainActivity) getActivity()).lockSlidingMenu(ifZoomed);
	}

	public void onBackPressed() {
		try {
			boolean goBacked = false;

			if (null != mAdapter && !mAdapter.mFragments.isEmpty()) {
				WebFragment item = mAdapter.mFragments.get(mPager.getCurrentItem());

				if (null != item && item.mWebClient != null) {
					// loadPrevious reports whether the page could go back; if it could not, or no
					// page exists, the activity finishes.
					goBacked = item.mWebClient.loadPrevious();
				}
			}

			if (!goBacked && getActivity() != null) {
				getActivity().finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void refreshCurrent() {
		try {
			if (null != mAdapter && !mAdapter.mFragments.isEmpty()) {
				WebFragment item = mAdapter.mFragments.get(mPager.getCurrentItem());

				if (null != item && item.mWebClient != null) {
					// Reloads only the web view of the page the pager shows.
					item.mWebView.reload();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
