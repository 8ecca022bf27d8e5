/*
 * Robolectric tests of the news app's background side: which broadcasts make AlarmBrReceiver start
 * UpdaterService, the updater's notification, the statistics upload, PreferenceStorage's read ids,
 * and the application's locale, signature and crash handling. Each test gets a news server from
 * AppHost fed the NEWS file, and tearDown stops it; tests that need other news stop it and serve
 * JSON built by item. mPrefs is the same PreferenceStorage instance the code under test reads, so
 * tests steer that code by setting read ids, alarm times and flags before each step. updateStarted
 * and runUpdater drive the receiver and the service and report what they started or posted.
 */
package com.velvevo.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;

import com.velvevo.AppHost;
import com.velvevo.AppTestRunner;
import com.velvevo.activity.MainActivity;

import example.news.NewsServer;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class BackgroundTest {
	private Application mApp;
	private PreferenceStorage mPrefs;
	/**
	 * Tests replace this server when they serve other news, so tearDown stops whichever one is
	 * current.
	 */
	private NewsServer mServer;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		mPrefs = PreferenceStorage.getInstance(mApp);
		mServer = AppHost.serveNews(new File(AppHost.NEWS));
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * Message of the newest log entry under tag; with nothing logged, get(-1) throws
	 * IndexOutOfBoundsException.
	 */
	private static String lastLog(String tag) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
		return logs.get(logs.size() - 1).msg;
	}

	/**
	 * Robolectric's filter for a manifest receiver holds its actions only, so a broadcast with data
	 * (PACKAGE_REPLACED's package: URI) is handed to the receiver as Android would.
	 */
	private boolean updateStarted(Intent broadcast) {
		if (broadcast.getData() == null) {
			mApp.sendBroadcast(broadcast);
			// Delivery is queued on the main looper; idling it runs the receiver before the
			// started services are read.
			shadowOf(Looper.getMainLooper()).idle();
		} else {
			new AlarmBrReceiver().onReceive(mApp, broadcast);
		}
		// Pops one started service, so each call sees only what this broadcast started; if nothing
		// was started it gets null and returns false.
		Intent started = shadowOf(mApp).getNextStartedService();
		// Every service the receiver starts must carry EXTRA_ALARM set to YES.
		assertTrue(started == null || "YES".equals(started.getStringExtra(AlarmBrReceiver.EXTRA_ALARM)));
		return started != null && UpdaterService.class.getName().equals(started.getComponent().getClassName());
	}

	@Test
	public void receiverUpdatesOnAlarmBootNetworkAndOwnReplace() {
		assertTrue(updateStarted(new Intent(AlarmBrReceiver.ALARM_ACTION)));

		AlarmManager alarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
		mPrefs.setAutorunOnBoot(false);
		// With autorun off, boot starts no update and schedules no alarm.
		assertFalse(updateStarted(new Intent(Intent.ACTION_BOOT_COMPLETED)));
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
		mPrefs.setAutorunOnBoot(true);
		mPrefs.saveLastTimeAlarm(SystemClock.elapsedRealtime());
		// With autorun on, boot updates even though the last alarm time is now, and it sets an
		// alarm that repeats a day apart.
		assertTrue(updateStarted(new Intent(Intent.ACTION_BOOT_COMPLETED)));
		assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(alarms).peekNextScheduledAlarm().interval);
		// Cleared so the connectivity checks below start with no alarm pending.
		AlarmBrReceiver.clearAlarm(mApp);
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());

		// A connectivity change just after the last alarm starts nothing; once more than a day has
		// passed (one day and a second), it starts an update only when EXTRA_NO_CONNECTIVITY is
		// not true.
		assertFalse(updateStarted(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
		ShadowSystemClock.advanceBy(Duration.ofDays(1).plusSeconds(1));
		assertFalse(updateStarted(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true)));
		assertTrue(updateStarted(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));

		// The last alarm time is reset to now so that only the replace rule can start an update: a
		// replace of another package is ignored, while one of this app starts the update and
		// resets the saved time to 0.
		mPrefs.saveLastTimeAlarm(SystemClock.elapsedRealtime());
		assertFalse(updateStarted(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other"))));
		assertTrue(updateStarted(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.velvevo.news"))));
		assertEquals(0, mPrefs.getLastTimeAlarm());
	}

	/**
	 * Runs UpdaterService once, until it stops itself, and returns the notification posted under
	 * the id R.drawable.lg_logo2, or null if it posted none; cancelAll first keeps an earlier
	 * run's notification from being returned.
	 */
	private Notification runUpdater() throws Exception {
		final UpdaterService service = Robolectric.buildService(UpdaterService.class).create().get();
		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		service.onStartCommand(new Intent(), 0, 1);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(service).isStoppedBySelf();
			}
		});
		return shadowOf(nm).getNotification(R.drawable.lg_logo2);
	}

	private static String item(int id, String title) {
		// The title goes into both the JSON and the HTML unescaped, so it must contain no quotes.
		return "{\"id\": " + id + ", \"title\": \"" + title + "\", \"date\": 1765800000, \"data_html\": \"<p>" + title + "</p>\"}";
	}

	@Test
	public void updaterNotifiesOfUnreadNewsWhenAnyIsNew() throws Exception {
		mPrefs.addReadId(103);
		// With 103 read, two of the file's three items stay unread: the count says 2 and the big
		// text joins their titles with ;\n.
		Notification notification = runUpdater();
		assertEquals("2 new items", shadowOf(notification).getContentText());
		assertEquals("New cycle lane along the river;\nWeekend weather: sun and wind", shadowOf(notification).getBigText());
		assertTrue(lastLog("Analytics").contains("action=notification shown label=null value=2"));
		// Nothing is new since the last run, so no notification is posted, though two items are
		// still unread.
		assertNull(runUpdater());

		mPrefs.addReadId(102);
		mPrefs.addReadId(101);
		mServer.stop();
		mServer = AppHost.serveNews("[" + item(104, "Ferry back in service") + "]");
		Notification one = runUpdater();
		assertEquals("1 new item", shadowOf(one).getContentText());
		Intent open = shadowOf(one.contentIntent).getSavedIntent();
		// The content intent carries the new news as a Parcelable array under EXTRA_NEWS, with
		// item 104 first.
		assertEquals(104, ((News) open.getParcelableArrayExtra(UpdaterService.EXTRA_NEWS)[0]).getId());
		mServer.stop();
		mServer = AppHost.serveNews("[" + item(201, "a") + "," + item(202, "b") + "," + item(203, "c") + ","
				+ item(204, "d") + "," + item(205, "e") + "]");
		assertEquals("5 new items", shadowOf(runUpdater()).getContentText());
	}

	@Test
	public void notificationOpensItsNewsWithoutANewLoad() throws Exception {
		Notification notification = runUpdater();
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		// The server is stopped before the activity starts, so its three news can only come from
		// the notification's intent.
		mServer.stop();
		AppHost.setNetwork(-1);
		mPrefs.setAccepted();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, main.getNews().length);
		assertEquals("City library opens on Sundays", main.getNews()[0].getTitle());

		// the network comes back: fresh news take the pages
		mServer = AppHost.serveNews("[" + item(104, "Ferry back in service") + "]");
		AppHost.setNetwork(ConnectivityManager.TYPE_WIFI);
		// The connectivity broadcast makes the activity load again from the new server, which
		// serves one item.
		mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHost.waitFor(() -> main.getNews().length == 1);
		// android:switcher:<pager id>:0 is the tag FragmentPagerAdapter gives the fragment of the
		// first page.
		View page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.content_pager + ":0").getView();
		assertEquals("file://" + main.getNews()[0].getFilePath(), shadowOf((WebView) page.findViewById(R.id.touchwebview)).getLastLoadedUrl());
	}

	@Test
	public void statisticsSendOnlyReadIdsNotYetSent() {
		mPrefs.addReadId(102);
		mPrefs.addReadId(101);
		// 101 counts as already sent, so the request carries only 102; afterwards both ids are
		// stored as sent, in ascending order.
		mPrefs.setStatIds("101");
		assertTrue(UpdaterService.formStatisticsRequest(mApp));
		assertEquals(Arrays.asList(102), mServer.getStatIds());
		assertEquals(Arrays.asList(101, 102), mPrefs.getStatIdsInteger());
		// Nothing unsent remains; the call still returns true, and the server's list stays at 102.
		assertTrue(UpdaterService.formStatisticsRequest(mApp));
		assertEquals(Arrays.asList(102), mServer.getStatIds());
	}

	@Test
	public void readIdsStaySortedAndAtMostThirty() {
		// Ids are added from 31 down to 1. The list stays ascending, and when the 31st id arrives
		// it drops its smallest, here 1, leaving 2 to 31; adding 5 again changes nothing.
		for (int id = 31; id >= 1; id--) {
			mPrefs.addReadId(id);
		}
		mPrefs.addReadId(5);
		List<Integer> ids = mPrefs.getReadIdsInteger();
		assertEquals(30, ids.size());
		assertEquals(Integer.valueOf(2), ids.get(0));
		assertEquals(Integer.valueOf(31), ids.get(29));
	}

	@Test
	public void missingLocaleFallsBackToTheDefault() {
		// A null locale is replaced by Locale.getDefault() when the application's onCreate runs
		// again.
		mApp.getResources().getConfiguration().locale = null;
		((LGInformerApplication) mApp).onCreate();
		assertEquals(Locale.getDefault(), mApp.getResources().getConfiguration().locale);
	}

	@Test
	public void wrongSignatureFailsTheCheck() {
		PackageInfo info = shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName());
		// Any signature other than the app's own makes the check fail and shows a toast that names
		// the app.
		info.signatures = new Signature[] { new Signature("0123456789abcdef") };
		assertFalse(LGInformerApplication.checkSignature(mApp));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid APK signature! Velvevo News"));
	}

	@Test
	public void crashReportNamesTheDevice() {
		// The handler the application installs logs the crash under Analytics: fields separated by
		// four spaces give the model, the API level and the fingerprint, then the thread name and
		// the exception.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		String report = lastLog("Analytics");
		assertTrue(report, report.startsWith("exception model=robolectric    API:35    fingerprint="));
		assertTrue(report, report.contains("    Thread: " + Thread.currentThread().getName()
				+ "    Exception: \n      java.lang.IllegalStateException: boom"));
	}
}
