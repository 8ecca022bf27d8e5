/*
 * Hosts the news reader screen: a sliding menu fragment sits behind a paging content fragment, and
 * a custom action-bar view holds the reload button and a popup menu. On each resume it checks that
 * the user agreement was accepted. It then uses the active network and a stored mobile-data
 * permission to decide whether to load news at once or to ask first in a dialog. Loading goes
 * through startLoadingContent and initByIntent, which either start a LoadIntentTask to fetch a
 * news intent in the background or read news already carried as intent extras. init turns those
 * extras into the mNews and mMarkers arrays that both fragments share. The activity's own intent
 * also stores the latest result, and the flags mIsShowing, mScreenOff, waitActivity and wasLoaded
 * decide whether a load may start or a late result must wait for the next resume.
 */
package com.velvevo.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupMenu;

import com.actionbarsherlock.app.ActionBar;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.velvevo.news.AlarmBrReceiver;
import com.velvevo.news.News;
import com.velvevo.news.PreferenceStorage;
import com.velvevo.news.R;
import com.velvevo.news.UpdaterService;

import java.util.ArrayList;

/**
 * Acts as the menu fragment's NewsItemChangeListener, so the menu reads the same mNews and
 * mMarkers arrays that the pager receives through onContentLoaded.
 */
public class MainActivity extends SlidingFragmentActivity implements MenuListFragment.NewsItemChangeListener {

	private static final String TAG = "MainActivity";
	/**
	 * Matched in onActivityResult; results for any other request code are ignored.
	 */
	private static final int REQUEST_CODE_AGREEMENT = 1;
	/**
	 * For example, this gives the preferences file "com.velvevo.activity.INFORMER". It is separate
	 * from PreferenceStorage.
	 */
	private static final String PREFS_NAME = MainActivity.class.getPackage().getName() + ".INFORMER";
	/**
	 * Key inside the PREFS_NAME file; reads default to false when nothing is stored.
	 */
	private static final String MOBILE_ALLOWED = "MOBILE_ALLOWED";
	/**
	 * Set only by init and null until the first successful load; its indexes line up with
	 * mMarkers.
	 */
	private News mNews[];
	/**
	 * Same length as mNews; true means that news item is read.
	 */
	private boolean mMarkers[];
	private MenuListFragment mMenu;
	private NewsListPagerFragment mContentPager;
	/**
	 * True between onResume and onPause; a task result that arrives while this is false is kept
	 * for later rather than shown.
	 */
	private boolean mIsShowing;
	private SlidingMenu mSlidingMenu;
	protected Tracker mTracker;
	/**
	 * Set once loading over the current network is accepted: by Wi-Fi or Ethernet, by a stored
	 * permission, or through the mobile-data dialog. It is not persisted, so it starts false again
	 * with each new activity instance.
	 */
	private boolean mCheckedConnectionType;
	private boolean firstBackPress = true;
	/**
	 * On a connectivity change, it runs the check again only when nothing has been loaded and no
	 * fetch is running, for example after a no_connection error.
	 */
	private BroadcastReceiver mConnectReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive " + context + " " + intent);
			if (intent != null && context != null) {
				if (!wasLoaded && mTask == null) {
					checkConnectionType();
				}
			}
		}
	};
	private PreferenceStorage mStorage;
	private Dialog mAlertDialog;
	private View mViewMenu;
	private boolean mScreenOff = false;
	/**
	 * Records that the screen went off while resumed; until onResume clears the flag,
	 * startLoadingContent does not force a fetch.
	 */
	private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive " + intent);
			if (intent != null && TextUtils.equals(intent.getAction(), Intent.ACTION_SCREEN_OFF)) {
				mScreenOff = true;
			}
		}
	};
	/**
	 * Set when the dialog's checkbox is ticked and never cleared, so any later cancel in this
	 * instance revokes the stored permission.
	 */
	private boolean checkedCharge = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Passing null stops the fragment manager from restoring old fragments; fresh menu and
		// pager fragments are created below.
		super.onCreate(null);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Merges the saved bundle into the intent and clears its action, so initByIntent shows the
		// saved news through init instead of fetching again.
		if (savedInstanceState != null) {
			Intent intent = getIntent();
			intent.setAction(null);
			intent.putExtras(savedInstanceState);
		}
		setTitle(R.string.app_name);
		setContentView(R.layout.responsive_content_frame);
		setBehindContentView(R.layout.menu_frame);
		getSlidingMenu().setSlidingEnabled(true);
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		mMenu = new MenuListFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, mMenu).commit();
		mSlidingMenu = getSlidingMenu();
		mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		mSlidingMenu.setShadowDrawable(R.drawable.shadow);
		mSlidingMenu.setBehindScrollScale(0.25f);
		mSlidingMenu.setFadeDegree(0.25f);
		mContentPager = new NewsListPagerFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mContentPager).commit();
		NewsHelper.clearCache(this);
		AlarmBrReceiver.clearAlarm(this);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			// The id is the lg_logo2 drawable resource id; cancel only removes a notification
			// posted under that same number.
			notificationManager.cancel(R.drawable.lg_logo2);
			Log.d(TAG, "notification clean onCreate");
		}
		setSlidingActionBarEnabled(false);
		initializeOptionsMenu();
	}

	private void initializeOptionsMenu() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mViewMenu = LayoutInflater.from(this).inflate(R.layout.custom_menu_view, null);
		// With nothing loaded, the reload button runs the full load path; otherwise it only asks
		// the pager to refresh its current page.
		mViewMenu.findViewById(R.id.img_popup_menu_reloadpage).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mNews==null || mNews.length==0){
					startLoadingContent();
				}else if(mContentPager != null){
					mContentPager.refreshCurrent();
				}
			}
		});
		mViewMenu.findViewById(R.id.img_popup_menu).setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				Log.i(TAG, "onClick custom");
				PopupMenu popup = new PopupMenu(MainActivity.this, v);
				popup.getMenuInflater().inflate(R.menu.menu_news, popup.getMenu());
				MenuItem autorunItem = popup.getMenu().findItem(R.id.item_autorun);
				// mStorage is assigned in onResume after the agreement check passes, so the popup
				// depends on that having happened.
				boolean read = mStorage.getAutorunOnBoot();
				autorunItem.setChecked(read);
				if (read) {
					autorunItem.setTitle(R.string.autorun_disable);
				} else {
					autorunItem.setTitle(R.string.autorun_enable);
				}
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
						case R.id.item_about:
							Log.w(TAG, "onOptionsItemSelected about");
							waitActivity = true;
							Intent aboutIntent = new Intent(MainActivity.this, AboutActivity.class);
							startActivity(aboutIntent);
							break;
						case R.id.item_user_agreement:
							Log.w(TAG, "onOptionsItemSelected user agreement");
							Intent agreementIntent = new Intent(MainActivity.this, AgreementActivity.class);
							agreementIntent.putExtra(AgreementActivity.EXTRA_VIEW, true);
							waitActivity = true;
							startActivity(agreementIntent);
							break;
						case R.id.item_autorun:
							Log.w(TAG, "onOptionsItemSelected autorun");
							// Flips the stored autorun flag and makes the item's check, icon and
							// title match, switching the title between the autorun_disable and
							// autorun_enable strings.
							boolean read = !mStorage.getAutorunOnBoot();
							item.setChecked(read);
							if (read) {
								item.setTitle(R.string.autorun_disable);
								item.setIcon(R.drawable.btn_check_on);
							} else {
								item.setTitle(R.string.autorun_enable);
								item.setIcon(R.drawable.btn_check_off);
							}
							mStorage.setAutorunOnBoot(read);
							// Records the new state as an analytics event with a null label and a
							// value of 0.
							EasyTracker.getTracker().sendEvent(" informer ",
											read ? "notification checkbox enabled"
													: "notification checkbox disabled",
											null, 0l);
							Log.w(TAG, "autorun read set to = " + read
									+ " title=" + item.getTitle());
							break;
						case R.id.item_exit:
							Log.w(TAG, "onOptionsItemSelected exit");
							// Cancels every notification this app has shown before closing the
							// screen.
							NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
							manager.cancelAll();
							Log.w(TAG, "notification clean exit!");
							finish();
							break;
						default:
							Log.w(TAG, "onOptionsItemSelected nodata = "
									+ item);
							break;
						}
						return true;
					}
				});
				popup.show();
			}
		});

		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(R.string.app_name);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		getSupportActionBar().setCustomView(mViewMenu, lp);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_CUSTOM|ActionBar.DISPLAY_SHOW_TITLE);
	}
	
	/**
	 * Used while loading or after an error: it hides the up indicator and stops swipes so the menu
	 * is not offered; enableSlidingMenu restores both.
	 */
	private void disableSlidingMenu() {
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_SHOW_CUSTOM|ActionBar.DISPLAY_SHOW_TITLE);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
	}

	private void enableSlidingMenu() {
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_CUSTOM|ActionBar.DISPLAY_SHOW_TITLE);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		// The home/up button toggles the sliding menu open or closed.
		case android.R.id.home:
			toggle();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.i(TAG, "onKeyUp " + keyCode + " " + event);
		// The menu key closes the sliding menu if it is open, or else opens the popup by clicking
		// its button; the event then still reaches super.onKeyUp.
		if(keyCode == KeyEvent.KEYCODE_MENU && event.getAction()== KeyEvent.ACTION_UP){
			Log.i(TAG, "onKeyUp return true");
			if(mSlidingMenu.isMenuShowing()){
				mSlidingMenu.toggle();
			}else if(mViewMenu!=null){
				mViewMenu.findViewById(R.id.img_popup_menu).performClick();
			}
		}
		// Back is consumed here. With no news the activity finishes; with the sliding menu open
		// the pager handles it; with the menu closed it opens the menu.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(mNews==null || mNews.length==0){
				finish();
			}else{
				if(mSlidingMenu.isMenuShowing()){
					mContentPager.onBackPressed();
				}else{
					mSlidingMenu.toggle();
				}
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the current intent's extras, which hold the loaded news after init, so onCreate
		// can show them again without a new fetch.
		if (getIntent() != null && getIntent().getExtras() != null) {
			outState.putAll(getIntent().getExtras());
		}
	}

	public NewsListPagerFragment getContent() {
		return mContentPager;
	}

	public MenuListFragment getMenuFragment() {
		return mMenu;
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		// mTracker stays null until the first onStart.
		mTracker = EasyTracker.getTracker();
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	public Tracker getTracker() {
		return mTracker;
	}

	/**
	 * Non-null while a fetch is running; onPostExecute clears it.
	 */
	private LoadIntentTask mTask;
	
	@Override
	public void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();
		// Each resume clears the screen-off and other-activity flags, so a load started from here
		// may fetch.
		mScreenOff = false;
		waitActivity = false;
		mIsShowing = true;
		// Unregistering first stops the receiver from being registered twice; the exception thrown
		// when it was not registered is ignored.
		try {
			unregisterReceiver(mConnectReceiver);
		} catch (Exception e) {
		}
		registerReceiver(mConnectReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// Until the agreement is accepted nothing else runs; the agreement screen returns through
		// onActivityResult, and then onResume runs again.
		if (checkAgreement()) {
			mStorage = PreferenceStorage.getInstance(this);
			try {
				unregisterReceiver(mScreenReceiver);
			} catch (Exception e) {
			}
			registerReceiver(mScreenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
			if(!wasLoaded || !mCheckedConnectionType)
				checkConnectionType();
			// Normally skipped, because a checkConnectionType call that started loading or asked
			// first has already set wasLoaded.
			if(!wasLoaded){
				try {
					initByIntent(getIntent());
				} catch (Exception e) {
				}
			} 
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			unregisterReceiver(mScreenReceiver);
		} catch (Exception e) {
		}
		try {
			unregisterReceiver(mConnectReceiver);
		} catch (Exception e) {
		}
		mIsShowing = false;
	}

	/**
	 * Returns true when acceptance is already stored; otherwise it sets waitActivity and opens the
	 * agreement screen for a result.
	 */
	private boolean checkAgreement() {
		boolean result = true;
		PreferenceStorage storage = PreferenceStorage.getInstance(this);
		if (!storage.getAccept()) {
			waitActivity = true;
			startActivityForResult(new Intent(this, AgreementActivity.class), REQUEST_CODE_AGREEMENT);
			result = false;
		}
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_AGREEMENT:
			// Declining closes the activity; accepting needs nothing here because the following
			// onResume calls checkAgreement again.
			if (resultCode == RESULT_OK) {
				Log.i(TAG, "onActivityResult");
			} else {
				finish();
			}
			break;
		}
	}


	/**
	 * Fetches a news intent off the main thread; the result is either applied at once or kept for
	 * the next resume, depending on mIsShowing.
	 */
	private class LoadIntentTask extends AsyncTask<Void, Void, Intent> {

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the fetch, showing the loading state and locking the
			// menu.
			mContentPager.setLoading();
			disableSlidingMenu();
		}

		@Override
		protected Intent doInBackground(Void... params) {
			Log.d(TAG, "LoadIntentTask doInBackground");
			// The result may be null or carry UpdaterService.EXTRA_ERROR; the visible branch
			// passes both to checkErrorIntent.
			return UpdaterService.getNewsIntent(MainActivity.this, true);
		}

		@Override
		protected void onPostExecute(Intent result) {
			// The result arrived after onPause. It is kept as the intent and wasLoaded is reset,
			// so the next onResume runs it through initByIntent instead of applying it while
			// hidden. A failed load keeps the intent as it was, so that onResume loads again.
			if(!mIsShowing){
				if (result != null && !result.hasExtra(UpdaterService.EXTRA_ERROR)) {
					setIntent(result);
				}
				wasLoaded = false;
				mTask = null;
			}else{
				// Re-enables the menu first; it is disabled again on error or when no news
				// arrived.
				enableSlidingMenu();
				Log.d(TAG, "LoadIntentTask onPostExecute " + result);
				// A result is applied only while mTask is set, and mTask is cleared first so a new
				// load can start from here on.
				if (mTask != null) {
					mTask = null;
					if (checkErrorIntent(result)) {
						Log.e(TAG, "onPostExecute loaded data with error!");
						disableSlidingMenu();
					} else {
						init(result);
						// On an empty result, init finishes the activity without touching mNews,
						// so this check sees the earlier list or null.
						if (mNews == null || mNews.length == 0) {
							disableSlidingMenu();
							mContentPager.errorShow(R.string.no_fresh_news);
						} else {
							showMenu();
						}
					}
				}
			}
		}
	}

	public boolean isScreenOff() {
		return mScreenOff;
	}

	/**
	 * Writes with commit, which is synchronous; static synchronized methods lock on the class, not
	 * on the instance lock that checkConnectionType uses.
	 */
	public synchronized static void setMobileNetworksAllowed(Context context,
			boolean allow) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(MOBILE_ALLOWED, allow).commit();
	}

	/**
	 * Stays false until the dialog's checkbox stores true.
	 */
	public synchronized static boolean getMobileNetworksAllowed(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(
				MOBILE_ALLOWED, false);
	}

	/**
	 * Decides whether to load now, show a no-connection error, or ask about mobile data. It is
	 * called from onResume and mConnectReceiver, and it holds this activity's lock, which
	 * startLoaderTask also uses.
	 */
	@SuppressWarnings("deprecation")
	private synchronized void checkConnectionType() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		boolean showDialog = false;
		// With no active network the error is shown and nothing loads; while wasLoaded is false, a
		// later connectivity broadcast tries again.
		if (netInfo == null) {
			disableSlidingMenu();
			mContentPager.errorShow(R.string.no_connection);
		} else {
			// A stored permission for mobile data also counts as checked, so a stored "allowed"
			// loads on any network type; a check already made in this session stays.
			mCheckedConnectionType = mCheckedConnectionType || getMobileNetworksAllowed(this);
			// The branches are checked in order. On a first launch with no stored permission: on
			// Wi-Fi, mCheckedConnectionType is false, so the Wi-Fi/Ethernet branch marks it and
			// loads; on mobile data that branch fails and the dialog branch follows; on WiMAX
			// neither applies, and the last branch loads because mNews is still null.
			if (getMobileNetworksAllowed(this)) {
				startLoadingContent();
			} else if (mCheckedConnectionType && (mNews == null || mNews != null && mNews.length == 0)) {
				startLoadingContent();
			} else if (!mCheckedConnectionType && netInfo != null && (netInfo.getType() == ConnectivityManager.TYPE_WIFI || netInfo.getType() == ConnectivityManager.TYPE_ETHERNET)) {
				mCheckedConnectionType = true;
				startLoadingContent();
			} else if (mCheckedConnectionType && (mNews == null || mNews.length == 0)) {
				startLoadingContent();
			} else if (netInfo != null && netInfo.getType() != ConnectivityManager.TYPE_WIFI && netInfo.getType() != ConnectivityManager.TYPE_WIMAX) {
				mCheckedConnectionType = true;
				// nothing loads until the user answers
				wasLoaded = true;
				showDialog = true;
			} else if (mNews == null || mNews != null && mNews.length > 0) {
				startLoadingContent();
			}
		}
		if (showDialog) {
			// Closes an earlier dialog before a new one replaces it.
			if (mAlertDialog != null) {
				try {
					mAlertDialog.dismiss();
					mAlertDialog = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			CheckBox checkbox;
			// Before Ice Cream Sandwich a plain Dialog uses the layout's own buttons; later
			// versions hide those buttons and use AlertDialog buttons instead.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				mAlertDialog = new Dialog(this);
				mAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mAlertDialog.setContentView(R.layout.dialog_payment);
				mAlertDialog.setCancelable(true);
				mAlertDialog.findViewById(R.id.layout_btns_dialog_pay).setBackgroundResource(android.R.drawable.bottom_bar);
				((Button) mAlertDialog.findViewById(R.id.btn_ok_dialog_pay)).setText(R.string.ok_btn);
				mAlertDialog.findViewById(R.id.btn_ok_dialog_pay).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// mCheckedConnectionType was already set before this dialog was
								// built, so OK only needs to start loading and close the dialog.
								startLoadingContent();
								if (mAlertDialog != null && mAlertDialog.isShowing()) {
									mAlertDialog.dismiss();
								}
							}
						});
				((Button) mAlertDialog.findViewById(R.id.btn_cancel_dialog_pay)).setText(R.string.btn_cancel);
				mAlertDialog.findViewById(R.id.btn_cancel_dialog_pay).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Revokes the permission if the checkbox was ticked, then closes
								// the activity.
								if (checkedCharge) {
									setMobileNetworksAllowed(MainActivity.this, false);
								}
								if (mAlertDialog != null && mAlertDialog.isShowing()) {
									mAlertDialog.dismiss();
								}
								finish();
							}
						});
				checkbox = (CheckBox) mAlertDialog.findViewById(R.id.checkbox_showing);
			} else {
				View checkboxView = getLayoutInflater().inflate(R.layout.dialog_payment, null, false);
				checkboxView.findViewById(R.id.layout_btns_dialog_pay).setVisibility(View.GONE);
				mAlertDialog = new AlertDialog.Builder(this)
						.setView(checkboxView)
						.setNegativeButton(R.string.btn_cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (checkedCharge) {
											setMobileNetworksAllowed(
													MainActivity.this, false);
										}
										finish();
									}
								})
						.setPositiveButton(R.string.ok_btn,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Marks the check as done before loading, so a later check
										// in this instance with no news loaded goes straight to
										// loading.
										mCheckedConnectionType = true;
										startLoadingContent();
										dialog.dismiss();
									}
								}).create();
				checkbox = (CheckBox) checkboxView.findViewById(R.id.checkbox_showing);
			}
			checkbox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
			// Ticking stores the mobile-data permission at once; unticking changes nothing, so the
			// value stays true unless a cancel or a dismiss while finishing turns it off. Pressing
			// OK after ticking leaves it stored.
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						checkedCharge = true;
						setMobileNetworksAllowed(MainActivity.this, true);
					}
				}
			});
			// Runs on every dismissal, the OK path included; it revokes the permission only when
			// the activity is finishing, as after Cancel, and always drops the reference.
			mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if(checkedCharge && isFinishing()){
						setMobileNetworksAllowed(MainActivity.this, false);
					}
					mAlertDialog = null;
				}
			});
			// A cancel comes from the back key or a touch outside the dialog, and it is treated
			// like the Cancel button.
			mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (checkedCharge) {
						setMobileNetworksAllowed(MainActivity.this, false);
					}
					dialog.dismiss();
					finish();
				}
			});
			mAlertDialog.show();
		}
	}

	/**
	 * Starts at most one LoadIntentTask; mTask stays set until onPostExecute, so calls made while
	 * a fetch runs are ignored.
	 */
	private synchronized void startLoaderTask() {
		if (mTask == null) {
			mTask = new LoadIntentTask();
			mTask.execute();
		}
	}

	/**
	 * Returns true and shows the error when the intent is null or carries EXTRA_ERROR; a null
	 * intent shows no_connection.
	 */
	private boolean checkErrorIntent(Intent result){
		boolean isError = false;
		if(result == null){
			Log.e(TAG, "checkErrorIntent no intent!");
			disableSlidingMenu();
			mContentPager.errorShow(R.string.no_connection);
			isError = true;
		} else {
			if(result.hasExtra(UpdaterService.EXTRA_ERROR)){
				Log.e(TAG, "checkErrorIntent EXTRA_ERROR!");
				disableSlidingMenu();
				// EXTRA_ERROR holds a string resource id to display; no_connection is used when
				// the extra is not an int.
				mContentPager.errorShow(result.getIntExtra(UpdaterService.EXTRA_ERROR, R.string.no_connection));
				isError = true;
			}
		}
		return isError;
	}

	/**
	 * A null or error intent stops here, with the error already shown. ACTION_MAIN, set by
	 * startLoadingContent or a launcher start, means fetch again; any other action means the
	 * intent already holds news extras, as after onCreate merges a saved bundle.
	 */
	private void initByIntent(Intent intent) {
		if(!checkErrorIntent(intent))
		if (Intent.ACTION_MAIN.equals(intent.getAction())) {
			startLoaderTask();
		} else {
			init(intent);
			enableSlidingMenu();
		}
	}

	/**
	 * Makes the intent current so onSaveInstanceState saves its news, copies the array into mNews
	 * with a parallel all-false mMarkers, marks read ids, then updates both fragments. A missing
	 * or empty array finishes the activity and leaves mNews as it was.
	 */
	private void init(Intent intent) {
		Log.i(TAG, "init");
		setIntent(intent);
		Parcelable[] newsData = intent
				.getParcelableArrayExtra(UpdaterService.EXTRA_NEWS);
		Log.i(TAG, "init length = " + (newsData == null ? 0 : newsData.length));
		if (newsData != null && newsData.length != 0) {
			mNews = new News[newsData.length];
			mMarkers = new boolean[mNews.length];
			for (int k = 0; k < newsData.length; k++) {
				mNews[k] = (News) newsData[k];
			}
			ArrayList<Integer> readIds = PreferenceStorage.getInstance(this)
					.getReadIdsInteger();
			for (int i = 0; i < mNews.length; i++) {
				// The int cast makes the value box to Integer; indexOf compares with equals, so a
				// value boxed to another type would never match the list's elements.
				if (readIds.indexOf((int) mNews[i].getId()) >= 0) {
					mMarkers[i] = true;
					Log.w(TAG, "read news is " + mNews[i].getTitle() + " "
							+ mNews[i].getId());
				}
			}
			mMenu.updateList();
			if (mContentPager != null) {
				mContentPager.onContentLoaded(mNews, mMarkers);
			}
		} else {
			finish();
		}
	}

	/**
	 * True once a load has started or the mobile-data dialog has been shown; onResume and
	 * mConnectReceiver only start a new check while it is false. It is reset only when a task
	 * result arrives while hidden.
	 */
	private boolean wasLoaded = false;
	/**
	 * True from the moment another activity is started until the next onResume; while it is set,
	 * startLoadingContent does not force a fetch.
	 */
	private boolean waitActivity = false;
	/**
	 * Guards startLoadingContent against re-entry; the fetch itself is asynchronous, so this is
	 * true only during that synchronous call.
	 */
	private boolean isLoading = false;
	
	private void startLoadingContent() {
		if(!isLoading) {
			isLoading = true;
			
			// Example: resumed, screen on and no other activity pending gives true, so the action
			// becomes ACTION_MAIN and the loader starts. If the screen went off, the intent keeps
			// its action, so a restored intent with a null action is shown from its saved extras.
			boolean wasStart = mIsShowing && !mScreenOff && !waitActivity;
			Intent intent = getIntent();
			if(wasStart){
				intent.setAction(Intent.ACTION_MAIN);
				setIntent(intent);
			}
			mContentPager.setLoading();
			// Set before initByIntent so a connectivity broadcast during the load does not start a
			// second check.
			wasLoaded = true;
			initByIntent(intent);
			isLoading = false;
		}
	}
	
	@Override
	public boolean isContentLoading() {
		return isLoading;
	}

	@Override
	public boolean[] getMarkers() {
		return mMarkers;
	}

	@Override
	public News[] getNews() {
		return mNews;
	}

	/**
	 * Every activity start from here, the popup menu items included, sets waitActivity until the
	 * next onResume.
	 */
	@Override
	public void startActivity(Intent intent) {
		waitActivity = true;
		super.startActivity(intent);
	}

	/**
	 * Changes swiping only; unlike disableSlidingMenu, it leaves the action-bar options unchanged.
	 */
	public void lockSlidingMenu(boolean lock) {
		if(lock){
			mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}else{
			mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		}
	}

	/**
	 * Returns false in every case. The marker is set, and the menu told, only while in the
	 * foreground; position must fall within mMarkers, which exists only after init.
	 */
	@Override
	public boolean setItemRead(int position) {
		boolean result = false;
		if (mIsShowing) {
			mMarkers[position] = true;
			mMenu.itemRead(position);
		}
		return result;
	}

	public void setItemSelected(int position) {
		if (mIsShowing && mMenu != null) {
			mMenu.setItemSelected(position);
		}
	}

	/**
	 * Toggles, so it opens the menu if the menu is closed.
	 */
	public void hideMenu() {
		if (mSlidingMenu != null) {
			mSlidingMenu.toggle();
		}
	}

	@Override
	public void onBackPressed() {
		// With the behind menu open the default back handling runs; otherwise the pager handles
		// back.
		if(mSlidingMenu.isMenuShowing()){
			super.onBackPressed();
		}else{
			mContentPager.onBackPressed();
		}
	}

	/**
	 * Shows or hides the progress icon in the custom action-bar view; it needs the view that
	 * initializeOptionsMenu inflates in onCreate.
	 */
	public void setLoading(boolean isLoading) {
		View progressView = mViewMenu.findViewById(R.id.img_popup_menu_loading);
		progressView.setVisibility(isLoading?View.VISIBLE:View.GONE);
	}

}
