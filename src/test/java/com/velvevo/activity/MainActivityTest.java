/*
 * Drives MainActivity through Robolectric against a locally served news file and a faked network,
 * and checks what the user sees and what gets stored. AsyncTasks are parked in mTasks, so each
 * test decides when loading happens. waitText runs them, together with the main looper, until the
 * wait screen either disappears or shows a message. Every test starts from fresh singletons, Wi-Fi
 * and the full news file. Tests that restart the server or relaunch keep mServer and mController
 * pointing at the latest one.
 */
package com.velvevo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.ExceptionReporter;
import com.velvevo.AppHost;
import com.velvevo.AppTestRunner;
import com.velvevo.news.AlarmBrReceiver;
import com.velvevo.news.LGInformerApplication;
import com.velvevo.news.News;
import com.velvevo.news.PreferenceStorage;
import com.velvevo.news.R;
import com.velvevo.news.view.TouchWebView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import example.news.NewsServer;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(AppTestRunner.class)
public class MainActivityTest {
	private Application mApp;
	private NewsServer mServer;
	private ActivityController<MainActivity> mController;
	/**
	 * Queues every AsyncTask the app submits until runAll, so a test can look at the screen before
	 * any load has run.
	 */
	private final PausedExecutorService mTasks = new PausedExecutorService();

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		// loads run when a test waits for them
		ShadowPausedAsyncTask.overrideExecutor(mTasks);
		mServer = AppHost.serveNews(new File(AppHost.NEWS));
		// Wi-Fi by default, so the mobile-data prompt only appears in tests that switch to
		// TYPE_MOBILE.
		AppHost.setNetwork(ConnectivityManager.TYPE_WIFI);
	}

	@After
	public void tearDown() {
		// Stops whichever server the test left in mServer, including one it started itself.
		mServer.stop();
	}

	private MainActivity launch() {
		// setup runs create, start and resume; a later launch replaces mController, so pause and
		// resume always act on the newest activity.
		mController = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		return mController.get();
	}

	private Activity startNext(Activity from) {
		ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
		return Robolectric.buildActivity(AgreementActivity.class, next.intent).setup().get();
	}

	@Test
	public void startComesUpAndClearsWhatIsLeft() throws Exception {
		assertTrue(mApp instanceof LGInformerApplication);
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionReporter);
		// Seeds leftovers from an earlier run that launching must clear: a webview cache directory
		// with a file, a loose cache file, a pending alarm and a notification.
		File leftDir = new File(mApp.getCacheDir(), "webview");
		leftDir.mkdirs();
		new File(leftDir, "page").createNewFile();
		new File(mApp.getCacheDir(), "left").createNewFile();
		AlarmBrReceiver.setAlarm(mApp);
		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(R.drawable.lg_logo2, new Notification());

		MainActivity activity = launch();

		// The directory survives; only its contents go.
		assertTrue(leftDir.isDirectory());
		assertEquals(0, leftDir.list().length);
		assertFalse(new File(mApp.getCacheDir(), "left").exists());
		assertNull(shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
		assertEquals(0, shadowOf(nm).size());
		View bar = activity.getSupportActionBar().getCustomView();
		assertNotNull(bar.findViewById(R.id.img_popup_menu_reloadpage));
		assertNotNull(bar.findViewById(R.id.img_popup_menu));
		assertNotNull(bar.findViewById(R.id.img_popup_menu_loading));
		assertNotNull(activity.findViewById(R.id.menu_frame));
		assertNotNull(activity.findViewById(R.id.content_pager));
		// With nothing accepted yet, the first activity started is the agreement, for a result.
		assertEquals(AgreementActivity.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	private View view(Activity activity, int id) {
		return activity.findViewById(id);
	}

	/**
	 * Done when the wait layout is gone, giving null, or when only its spinner is gone, giving the
	 * message left on screen; e.g. with the server down the spinner hides and the no_connection
	 * text comes back.
	 */
	private String waitText(final MainActivity activity) throws Exception {
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Runs the queued loads; waitFor idles the looper before each call, so the results
				// they post arrive by the next round.
				mTasks.runAll();
				return view(activity, R.id.layout_wait).getVisibility() == View.GONE
						|| view(activity, R.id.progress_large).getVisibility() == View.GONE;
			}
		});
		View wait = view(activity, R.id.layout_wait);
		return wait.getVisibility() == View.GONE ? null : ((TextView) view(activity, R.id.txt_load_news)).getText().toString();
	}

	private TextView row(MainActivity activity, int position) {
		ListView list = (ListView) view(activity, R.id.news_listview);
		// Builds a fresh row from the adapter instead of reading a laid-out child, so any position
		// can be checked.
		return (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txt_title_item);
	}

	@Test
	public void agreementIsAcceptedOnceAndDeclineFinishes() throws Exception {
		MainActivity main = launch();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class, request.intent).setup().get();
		assertEquals(mApp.getString(R.string.agreement), ((TextView) view(agreement, R.id.txt_scroll)).getText().toString());
		Button decline = (Button) view(agreement, R.id.cancelBtn);
		assertEquals("Decline", decline.getText().toString());
		// Declining answers RESULT_CANCELED; delivering that to main finishes it and leaves
		// acceptance unset.
		decline.performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(agreement).getResultCode());
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
		assertFalse(PreferenceStorage.getInstance(mApp).getAccept());

		main = launch();
		request = shadowOf(main).getNextStartedActivityForResult();
		agreement = Robolectric.buildActivity(AgreementActivity.class, request.intent).setup().get();
		// HOME also cancels; a new agreement built from the same request intent is then used to
		// accept.
		agreement.onKeyDown(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(agreement).getResultCode());
		agreement = Robolectric.buildActivity(AgreementActivity.class, request.intent).setup().get();
		Button accept = (Button) view(agreement, R.id.okBtn);
		assertEquals("Accept", accept.getText().toString());
		accept.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(agreement).getResultCode());
		assertTrue(PreferenceStorage.getInstance(mApp).getAccept());
		// The result lands between pause and resume, as when coming back from another activity,
		// and the news load follows.
		mController.pause();
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
		mController.resume();
		assertNull(waitText(main));

		// Once accepted, a launch starts nothing, and an agreement opened directly finishes at
		// once with RESULT_OK.
		shadowOf(mApp).clearNextStartedActivities();
		main = launch();
		assertNull(shadowOf(main).getNextStartedActivity());
		agreement = Robolectric.buildActivity(AgreementActivity.class).setup().get();
		assertTrue(agreement.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(agreement).getResultCode());
	}

	@Test
	public void noNetworkWaitsForConnectivity() throws Exception {
		PreferenceStorage.getInstance(mApp).setAccepted();
		// With no network and no server, the screen waits with the no_connection text.
		AppHost.setNetwork(-1);
		mServer.stop();
		MainActivity main = launch();
		assertEquals(mApp.getString(R.string.no_connection), waitText(main));
		mServer = AppHost.serveNews(new File(AppHost.NEWS));
		AppHost.setNetwork(ConnectivityManager.TYPE_ETHERNET);
		// With a server and Ethernet back, the connectivity broadcast alone makes the screen load,
		// with no user action.
		mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertNull(waitText(main));
	}

	/**
	 * Starts on a mobile network and ticks the box of the dialog that asks, which stores the
	 * permission at once.
	 */
	private AlertDialog askedOnMobile() {
		PreferenceStorage.getInstance(mApp).setAccepted();
		AppHost.setNetwork(ConnectivityManager.TYPE_MOBILE);
		launch();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The prompt blocks loading: nothing is queued while it shows.
		assertFalse(mTasks.hasQueuedTasks());
		((CheckBox) dialog.findViewById(R.id.checkbox_showing)).setChecked(true);
		assertTrue(MainActivity.getMobileNetworksAllowed(mApp));
		return dialog;
	}

	@Test
	public void mobileNetworkAsksFirst() throws Exception {
		AlertDialog dialog = askedOnMobile();
		// Accepting loads the news and closes the dialog; the ticked box keeps the permission.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNull(waitText(mController.get()));
		assertFalse(dialog.isShowing());
		assertTrue(MainActivity.getMobileNetworksAllowed(mApp));

		// reset clears the latest dialog, so null after a relaunch proves no prompt was made.
		ShadowAlertDialog.reset();
		assertNull(waitText(launch()));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void mobileNetworkCancelFinishesAndRevokes() throws Exception {
		// The negative button finishes the activity and withdraws the permission even though the
		// box was ticked.
		askedOnMobile().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mController.get().isFinishing());
		assertFalse(MainActivity.getMobileNetworksAllowed(mApp));

		// Cancelling the dialog, as back or an outside touch would, does the same.
		askedOnMobile().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mController.get().isFinishing());
		assertFalse(MainActivity.getMobileNetworksAllowed(mApp));
	}

	@Test
	public void loadEndingWhileAwayIsRetriedWithoutAskingAgain() throws Exception {
		PreferenceStorage.getInstance(mApp).setAccepted();
		AppHost.setNetwork(ConnectivityManager.TYPE_MOBILE);
		MainActivity main = launch();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The prompt is accepted and the activity paused; the load then runs against a stopped
		// server and fails while the screen is away.
		mController.pause();
		mServer.stop();
		mTasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		mServer = AppHost.serveNews(new File(AppHost.NEWS));
		ShadowAlertDialog.reset();
		// On resume, with the server back, the load is tried again without a second prompt.
		mController.resume();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(waitText(main));
	}

	@Test
	public void loadsNewsNewestFirstAndOpensFirstUnread() throws Exception {
		PreferenceStorage.getInstance(mApp).setAccepted();
		// Item 103 is marked read before launch, so it shows plain and the pager opens on the next
		// item.
		PreferenceStorage.getInstance(mApp).addReadId(103);
		MainActivity main = launch();
		assertNull(waitText(main));
		// Three items, ordered with the highest id first.
		assertEquals(3, main.getNews().length);
		assertEquals(103, main.getNews()[0].getId());
		assertEquals(101, main.getNews()[2].getId());
		assertEquals("City library opens on Sundays", row(main, 0).getText().toString());
		assertSame(Typeface.DEFAULT, row(main, 0).getTypeface());
		assertSame(Typeface.DEFAULT_BOLD, row(main, 1).getTypeface());
		ListView list = (ListView) view(main, R.id.news_listview);
		assertEquals("15 Dec 2025", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txt_date_item)).getText().toString());
		// Position 1 is the first unread item, and the side menu is open after loading.
		assertEquals(1, ((ViewPager) view(main, R.id.content_pager)).getCurrentItem());
		assertTrue(main.getSlidingMenu().isMenuShowing());
		// The item's page file exists on disk once loading ends.
		assertTrue(new File(main.getNews()[1].getFilePath()).isFile());
	}

	@Test
	public void loadErrorsAreShownOnTheWaitScreen() throws Exception {
		PreferenceStorage.getInstance(mApp).setAccepted();
		// Each relaunch meets a different failure: no server, an answer that is not JSON, an item
		// carrying only an id, an empty list, and finally a directory standing where item 103's
		// page file has to be written.
		mServer.stop();
		assertEquals(mApp.getString(R.string.no_connection), waitText(launch()));
		// An answer that is not JSON and an id-only item both end on no_unread_news, while an
		// empty list gives no_fresh_news.
		mServer = AppHost.serveNews("<html>not news</html>");
		assertEquals(mApp.getString(R.string.no_unread_news), waitText(launch()));
		mServer.stop();
		mServer = AppHost.serveNews("[{\"id\": 104}]");
		assertEquals(mApp.getString(R.string.no_unread_news), waitText(launch()));
		mServer.stop();
		mServer = AppHost.serveNews("[]");
		assertEquals(mApp.getString(R.string.no_fresh_news), waitText(launch()));
		mServer.stop();
		mServer = AppHost.serveNews(new File(AppHost.NEWS));
		// mkdirs turns the page file's path into a directory, so writing the file fails and the
		// screen shows error_storage.
		new File(Environment.getExternalStorageDirectory(), "Android/data/com.velvevo.news/news/data_html_103.html/x").mkdirs();
		assertEquals(mApp.getString(R.string.error_storage), waitText(launch()));
	}

	/**
	 * Accepted, launched on Wi-Fi and waited for until the news are shown.
	 */
	private MainActivity loaded() throws Exception {
		PreferenceStorage.getInstance(mApp).setAccepted();
		MainActivity main = launch();
		assertNull(waitText(main));
		return main;
	}

	private TouchWebView page(MainActivity main, int position) {
		// Uses the tag FragmentPagerAdapter gives its fragments, so only positions the pager has
		// already created can be read.
		Fragment page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.content_pager + ":" + position);
		return (TouchWebView) page.getView().findViewById(R.id.touchwebview);
	}

	/**
	 * Down at fromX, then five moves in equal steps 10 ms apart, then up at 60 ms, all at half
	 * height; e.g. a drag from 20 to 300 moves through 76, 132, 188, 244 and 300.
	 */
	private static void drag(View view, float fromX, float toX) {
		long time = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 5; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, toX, y, 0));
	}

	@Test
	public void pageShownHalfASecondIsMarkedRead() throws Exception {
		MainActivity main = loaded();
		assertEquals("file://" + main.getNews()[0].getFilePath(), shadowOf(page(main, 0)).getLastLoadedUrl());
		assertSame(Typeface.DEFAULT_BOLD, row(main, 0).getTypeface());
		// Half a second of looper time marks it read: a stored id, a marker, a plain row and an
		// analytics log entry.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("103", PreferenceStorage.getInstance(mApp).getReadIds());
		assertTrue(main.getMarkers()[0]);
		assertSame(Typeface.DEFAULT, row(main, 0).getTypeface());
		assertTrue(lastLog("Analytics").contains("action= page read  label= id=103 title= City library opens on Sundays"));

		((ViewPager) view(main, R.id.content_pager)).setCurrentItem(2);
		Thread.sleep(500); // the page's time is told by the wall clock
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// The second page shown, at position 2, adds its id to the stored read ids.
		assertEquals("101-103", PreferenceStorage.getInstance(mApp).getReadIds());

		// After an empty news set replaces the pages, more time marks nothing, so a pending timer
		// from a removed page has no effect.
		main.getContent().onContentLoaded(new News[0], new boolean[0]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("101-103", PreferenceStorage.getInstance(mApp).getReadIds());
	}

	private static String lastLog(String tag) {
		java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
		// Most recent message for the tag; with none logged, get(-1) throws.
		return logs.get(logs.size() - 1).msg;
	}

	@Test
	public void sideMenuMovesThePagerAndToggles() throws Exception {
		MainActivity main = loaded();
		ListView list = (ListView) view(main, R.id.news_listview);
		assertTrue(main.getSlidingMenu().isMenuShowing());
		// Picking a row moves the pager there and closes the menu; the picked row is dark gray and
		// the others light gray.
		list.performItemClick(null, 2, 0);
		assertEquals(2, ((ViewPager) view(main, R.id.content_pager)).getCurrentItem());
		assertFalse(main.getSlidingMenu().isMenuShowing());
		View selected = list.getAdapter().getView(2, null, list);
		assertEquals(mApp.getResources().getColor(R.color.darkgray), ((ColorDrawable) selected.getBackground()).getColor());
		assertEquals(mApp.getResources().getColor(R.color.lightgray),
				((ColorDrawable) list.getAdapter().getView(1, null, list).getBackground()).getColor());

		// Home reopens the menu.
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertTrue(main.getSlidingMenu().isMenuShowing());
		// MENU first closes an open side menu without a popup; pressed again with the menu closed,
		// it opens the popup.
		main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertFalse(main.getSlidingMenu().isMenuShowing());
		assertNull(ShadowPopupMenu.getLatestPopupMenu());
		main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertNotNull(ShadowPopupMenu.getLatestPopupMenu());
		// BACK with the menu closed opens it; BACK with it open finishes the activity.
		main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(main.getSlidingMenu().isMenuShowing());
		main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	@Test
	public void dragSlidesTheMenuUnlessTouchIsOff() throws Exception {
		MainActivity main = loaded();
		SlidingMenu menu = main.getSlidingMenu();
		// Closes the menu first so that the drag has something to open.
		menu.toggle();
		assertFalse(menu.isMenuShowing());
		drag(menu, 20, 300);
		assertTrue(menu.isMenuShowing());
		// The content frame's parent slides by the menu width less the offset; e.g. 480 wide with
		// a 60 offset gives 420.
		assertEquals(menu.getWidth() - mApp.getResources().getDimensionPixelSize(R.dimen.slidingmenu_offset),
				(int) ((View) view(main, R.id.content_frame).getParent()).getTranslationX());
		drag(menu, 300, 20);
		assertFalse(menu.isMenuShowing());
		// TOUCHMODE_NONE makes the same drag do nothing.
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		drag(menu, 20, 300);
		assertFalse(menu.isMenuShowing());
	}

	/**
	 * Calls the popup's listener directly with the item, as a tap on that entry would.
	 */
	private static void click(PopupMenu popup, int itemId) {
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
	}

	@Test
	public void popupMenuShowsAboutAndAgreementTogglesAutorunAndExits() throws Exception {
		MainActivity main = loaded();
		main.getSupportActionBar().getCustomView().findViewById(R.id.img_popup_menu).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Autorun starts on; one click stores false, updates the check, title and icon, and logs
		// the change.
		MenuItem autorun = popup.getMenu().findItem(R.id.item_autorun);
		assertTrue(autorun.isChecked());
		assertEquals(mApp.getString(R.string.autorun_disable), autorun.getTitle().toString());
		click(popup, R.id.item_autorun);
		assertFalse(PreferenceStorage.getInstance(mApp).getAutorunOnBoot());
		assertFalse(autorun.isChecked());
		assertEquals(mApp.getString(R.string.autorun_enable), autorun.getTitle().toString());
		assertEquals(R.drawable.btn_check_off, shadowOf(autorun.getIcon()).getCreatedFromResId());
		assertTrue(lastLog("Analytics").contains("notification checkbox disabled"));

		// About shows the app version, sends the same text as the feedback mail body, and closes
		// on MENU.
		click(popup, R.id.item_about);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(mApp).getNextStartedActivity()).setup().get();
		assertEquals("Version 1.3; build 3", ((TextView) view(about, R.id.text_about_app)).getText().toString());
		view(about, R.id.btn_feedback).performClick();
		Intent mail = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Feedback on Velvevo News", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Version 1.3; build 3", mail.getStringExtra(Intent.EXTRA_TEXT));
		about.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(about.isFinishing());

		// Opened from the menu, the agreement has no decline button, and OK just closes it with
		// RESULT_OK.
		click(popup, R.id.item_user_agreement);
		AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class,
				shadowOf(mApp).getNextStartedActivity()).setup().get();
		assertEquals(View.GONE, view(agreement, R.id.cancelBtn).getVisibility());
		Button ok = (Button) view(agreement, R.id.okBtn);
		assertEquals("OK", ok.getText().toString());
		ok.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(agreement).getResultCode());
		assertTrue(agreement.isFinishing());

		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(1, new Notification());
		// Exit removes the posted notification and finishes the activity.
		click(popup, R.id.item_exit);
		assertEquals(0, shadowOf(nm).size());
		assertTrue(main.isFinishing());
	}

	@Test
	public void reloadButtonReloadsThePageOrLoadsNews() throws Exception {
		PreferenceStorage.getInstance(mApp).setAccepted();
		// The first launch fails with the server down; the reload button then retries the news
		// load.
		mServer.stop();
		MainActivity main = launch();
		assertEquals(mApp.getString(R.string.no_connection), waitText(main));
		mServer = AppHost.serveNews(new File(AppHost.NEWS));
		View reload = main.getSupportActionBar().getCustomView().findViewById(R.id.img_popup_menu_reloadpage);
		reload.performClick();
		assertNull(waitText(main));
		// Once news are shown, the same button reloads the current page instead.
		reload.performClick();
		assertEquals(1, shadowOf(page(main, 0)).getReloadInvocations());
	}

	@Test
	@Config(shadows = ZoomingWebView.class)
	public void zoomedPageLocksPagerAndMenu() throws Exception {
		MainActivity main = loaded();
		SlidingMenu menu = main.getSlidingMenu();
		menu.toggle();
		ViewPager pager = (ViewPager) view(main, R.id.content_pager);
		pager.setCurrentItem(1);
		ZoomingWebView engine = Shadow.extract(page(main, 1));
		// zoom(true) on page 1's shadow, then 100 ms of looper time; after that the pager rejects
		// a DOWN and a drag leaves the menu closed.
		engine.zoom(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		long time = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 100, 0);
		assertFalse(pager.onTouchEvent(down));
		drag(menu, 20, 300);
		assertFalse(menu.isMenuShowing());

		// zoom(false) undoes both locks.
		engine.zoom(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(pager.onTouchEvent(down));
		drag(menu, 20, 300);
		assertTrue(menu.isMenuShowing());
	}

	@Test
	public void pageReportsItsLoadingAndBackStepsThroughItsHistory() throws Exception {
		MainActivity main = loaded();
		TouchWebView web = page(main, 0);
		// The client set on page 0, driven by hand with a link URL.
		WebViewClient client = shadowOf(web).getWebViewClient();
		View loading = main.getSupportActionBar().getCustomView().findViewById(R.id.img_popup_menu_loading);
		String link = "http://example.org/more";
		client.onPageStarted(web, link, null);
		assertEquals(View.VISIBLE, loading.getVisibility());
		client.onPageFinished(web, link);
		assertEquals(View.GONE, loading.getVisibility());
		// A failed load also hides the loading icon.
		client.onPageStarted(web, link, null);
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", link);
		assertEquals(View.GONE, loading.getVisibility());

		web.loadUrl(link);
		// Coming back from pause returns the page from the link to its saved file.
		mController.pause().resume();
		assertEquals("file://" + main.getNews()[0].getFilePath(), shadowOf(web).getLastLoadedUrl());

		// Two history entries give one step back: the first BACK goes back in the page even with
		// the menu open, and the next BACK finishes the activity.
		shadowOf(web).pushEntryToHistory("file://" + main.getNews()[0].getFilePath());
		shadowOf(web).pushEntryToHistory(link);
		assertTrue(main.getSlidingMenu().isMenuShowing());
		main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(main.isFinishing());
		main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}
}
