/*
 * Robolectric tests of app downloading: AppDownloadingService through its IAppDownloader binder
 * with DownloadManager underneath, its own HTTP downloader, BindServiceWrapper, and LoadService
 * reached through LoadHelper. The test plays the system's part: bindable creates the service and
 * registers its binder for bindService, complete writes the file and marks the request done, and
 * finished broadcasts ACTION_DOWNLOAD_COMPLETE and idles the main looper. Progress reaches the
 * service as a content change on ObservableDownloadManager.DOWNLOADS, the shadow set by @Config.
 * Calls turns each callback into a string, so a test can check what was heard and in what order.
 * sApk is read again before each test, and info sizes every download by it.
 */
package com.velvevo.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.velvevo.AppHost;
import com.velvevo.AppTestRunner;
import com.velvevo.library.utils.connection.Connection;
import com.velvevo.library.utils.service.BindServiceWrapper;
import com.velvevo.updater.downloader.AppDownloadingService;
import com.velvevo.updater.downloader.IAppDownloader;
import com.velvevo.updater.downloader.ICallbackControl;
import com.velvevo.updater.downloader.IDownloader;
import com.velvevo.updater.downloader.Info;
import com.velvevo.updater.service.ILoadClient;
import com.velvevo.updater.service.LoadHelper;
import com.velvevo.updater.service.LoadService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(AppTestRunner.class)
@Config(shadows = ObservableDownloadManager.class)
public class DownloadServiceTest {
	/**
	 * Static so that the static info can size downloads by it; setUp fills it.
	 */
	static byte[] sApk;
	private Application mApp;
	private DownloadManager mDownloads;
	/**
	 * Set by bindable and kept so a test can unbind or destroy the same service instance.
	 */
	private ServiceController<AppDownloadingService> mService;

	/**
	 * Records what a download's control hears.
	 */
	static class Calls extends ICallbackControl.Stub {
		/**
		 * Entries read start, progress <bytes> and finish <ok> <code>; the tests compare whole
		 * lists, so order matters.
		 */
		final List<String> heard = new ArrayList<String>();

		public void onStart() {
			heard.add("start");
		}

		public void onProgress(int bytes) {
			heard.add("progress " + bytes);
		}

		public void onFinish(boolean finish, int errorCode) {
			heard.add("finish " + finish + " " + errorCode);
		}
	}

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		mDownloads = (DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE);
		// public folders lie in external storage, as on a device
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		InputStream in = getClass().getResourceAsStream("/update.apk");
		sApk = new byte[in.available()];
		in.read(sApk);
		in.close();
	}

	static Info info(String packageName, int versionCode) throws Exception {
		// Each package gets its own URL on updates.example, and size_bytes is the archive's
		// length, so the declared size matches the body the test later delivers.
		return new AppUpdaterInfo(new JSONObject().put("url", "http://updates.example/" + packageName + ".apk")
				.put("size_bytes", sApk.length).put("version_code", versionCode), packageName);
	}

	/**
	 * The system's part: it creates the bound service and hands its binder to who binds it.
	 */
	private Intent bindable(boolean wizard) {
		// EXTRA_AGENT becomes Connection's user agent once the service is bound, as the first test
		// asserts.
		Intent intent = new Intent(mApp, AppDownloadingService.class).putExtra(AppDownloadingService.EXTRA_AGENT, "Caller/2.0")
				.putExtra("is_wizard", wizard);
		mService = Robolectric.buildService(AppDownloadingService.class, intent).create();
		// This registration is what lets bindService reach the service built here.
		shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, AppDownloadingService.class),
				mService.get().onBind(intent));
		return intent;
	}

	private IAppDownloader bind(boolean wizard) {
		// A one-slot array lets the anonymous connection hand back the interface; it stays null
		// until the idle below delivers onServiceConnected.
		final IAppDownloader[] downloader = new IAppDownloader[1];
		mApp.bindService(bindable(wizard), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				downloader[0] = IAppDownloader.Stub.asInterface(binder);
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		shadowOf(Looper.getMainLooper()).idle();
		return downloader[0];
	}

	private long lastRequest() {
		// Walks down from 100 to the highest id DownloadManager still holds, which the tests take
		// as the newest request; ids of requests the service removed are skipped.
		long id = 100;
		while (shadowOf(mDownloads).getRequest(id) == null) {
			id--;
		}
		return id;
	}

	private ShadowDownloadManager.ShadowRequest request(long id) {
		return shadowOf(shadowOf(mDownloads).getRequest(id));
	}

	/**
	 * The system's part: DownloadManager has loaded the file and tells of it.
	 */
	private void complete(long id, byte[] body) throws Exception {
		// The destination is a file: URI, and the body is written at its path as DownloadManager
		// would write it.
		File file = new File(Uri.parse(request(id).getDestination().toString()).getPath());
		FileOutputStream out = new FileOutputStream(file);
		out.write(body);
		out.close();
		// Sizes and status are set before the broadcast, because the service reads them when it
		// hears of the completion.
		request(id).setTotalSize(body.length);
		request(id).setBytesSoFar(body.length);
		request(id).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		finished(id);
	}

	private void finished(long id) {
		mApp.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void downloadsReportProgressAndANewerApkIsInstalled() throws Exception {
		IAppDownloader downloader = bind(false);
		assertEquals("Caller/2.0", Connection.getUserAgent());
		downloader.setNotificationsParams(new Intent(mApp, AppDownloadingService.class), 0);
		Calls calls = new Calls();
		Calls watcher = new Calls();
		// The first download is accepted; another for the same package from a different URL is
		// refused with -1 while the first runs.
		assertEquals(1, downloader.download(info("com.example.app", 4), calls));
		assertEquals(-1, downloader.download(new AppUpdaterInfo(new JSONObject().put("url", "http://other.example/a.apk")
				.put("size_bytes", 1).put("version_code", 1), "com.example.app"), new Calls()));
		long id = lastRequest();
		// Index 0 is the running download; the watcher joins after that download started, so it
		// hears progress but never start.
		downloader.setCallback(0, watcher);

		request(id).setTotalSize(sApk.length);
		request(id).setBytesSoFar(sApk.length / 2);
		// Stands in for DownloadManager's progress update: on this change the service reads the
		// bytes so far, and its first read also reports start to calls.
		mApp.getContentResolver().notifyChange(ObservableDownloadManager.DOWNLOADS, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("start", "progress " + sApk.length / 2), calls.heard);
		assertEquals(Arrays.asList("progress " + sApk.length / 2), watcher.heard);
		// Half the archive in truncated percent: 274 of 549 bytes gives 27400 / 549 = 49.9, so 49.
		int percent = (int) (sApk.length / 2 * 100.0 / sApk.length);
		assertEquals(percent, downloader.status().get(0).getPercentDownload());
		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// 549 bytes, half of them loaded: the overall line counts the 49 % of each download
		assertEquals("Downloading apps 48% 0.26KB/0.5KB",
				shadowOf(shadowOf(nm).getNotification(R.drawable.icon)).getContentText().toString());

		// Removed before completion, so watcher keeps its single progress entry.
		downloader.removeCallback(0, watcher);
		complete(id, sApk);
		assertEquals(Arrays.asList("start", "progress " + sApk.length / 2, "finish true 0"), calls.heard);
		assertEquals(1, watcher.heard.size());
		// The completed download opens the system installer on the saved archive; with no download
		// left, status returns null.
		Intent install = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(AppUpdaterManager.getFilePath("com.example.app.apk"), install.getData().getPath());
		assertNull(downloader.status());

		Calls older = new Calls();
		// When version 9 is expected of the same archive, the download ends with code 101 and the
		// saved archive is deleted.
		downloader.download(info("com.example.app", 9), older);
		complete(lastRequest(), sApk);
		assertEquals("finish false 101", older.heard.get(older.heard.size() - 1));
		assertFalse(new File(AppUpdaterManager.getFilePath("com.example.app.apk")).exists());

		// DownloadManager tells of a failed download, and of one removed from its list
		Calls failed = new Calls();
		downloader.download(info("com.example.app", 4), failed);
		// Both a FAILED status and a request missing from DownloadManager end with finish false
		// -1.
		request(lastRequest()).setStatus(DownloadManager.STATUS_FAILED);
		finished(lastRequest());
		Calls removed = new Calls();
		downloader.download(info("com.example.app", 4), removed);
		long gone = lastRequest();
		mDownloads.remove(gone);
		finished(gone);
		assertEquals(Arrays.asList("start", "finish false -1"), failed.heard);
		assertEquals(Arrays.asList("start", "finish false -1"), removed.heard);
	}

	@Test
	public void idleServiceStopsAndCleansItsDownloadsAnHourLater() throws Exception {
		Intent intent = bindable(false);
		// The binder comes straight from onBind, without bindService, so onUnbind is later called
		// by hand.
		IAppDownloader downloader = IAppDownloader.Stub.asInterface(mService.get().onBind(intent));
		Notification shown = new Notification();
		// downloadWithNotify posts the given notification with its icon as the id, so 42 finds the
		// same object.
		shown.icon = 42;
		downloader.downloadWithNotify(info("com.example.app", 4), new Calls(), shown);
		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		assertSame(shown, shadowOf(nm).getNotification(42));
		complete(lastRequest(), sApk);
		File apk = new File(AppUpdaterManager.getFilePath("com.example.app.apk"));
		assertTrue(apk.exists());
		// an archive of another package under the name of this one is not installed
		File planted = new File(AppUpdaterManager.getFilePath("com.example.other.apk"));
		FileOutputStream out = new FileOutputStream(planted);
		out.write(sApk);
		out.close();
		Calls cancelled = new Calls();
		downloader.download(info("com.example.other", 4), cancelled);
		// Starting a download for com.example.other deletes an archive already lying at its path.
		assertFalse(planted.exists());
		long other = lastRequest();
		// The finished download no longer counts, so index 0 is the one for com.example.other;
		// cancelling it reports finish false 0 and removes its request.
		downloader.cancelById(0);
		assertEquals("finish false 0", cancelled.heard.get(cancelled.heard.size() - 1));
		assertNull(shadowOf(mDownloads).getRequest(other));
		assertNull(downloader.status());

		// Unbinding with nothing running makes the service stop itself; destroying it schedules a
		// clean-up alarm one hour ahead (60 * 60 * 1000 ms of elapsed time).
		mService.get().onUnbind(intent);
		assertEquals(AppDownloadingService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
		mService.destroy();
		AlarmManager alarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(SystemClock.elapsedRealtime() + 60 * 60 * 1000, alarm.triggerAtTime);
		ShadowSystemClock.advanceBy(Duration.ofHours(1));
		// Cleared so that the next started service is the one the alarm starts.
		shadowOf(mApp).clearStartedServices();
		shadowOf(alarms).fireAlarm(alarm);
		Intent clean = shadowOf(mApp).getNextStartedService();
		assertEquals(AppDownloadingService.ACTION_CLEAN, clean.getAction());
		// Running the ACTION_CLEAN start deletes the archive downloaded earlier.
		Robolectric.buildService(AppDownloadingService.class, clean).create().startCommand(0, 1);
		assertFalse(apk.exists());

		File outside = new File(mApp.getFilesDir(), "keep.apk");
		outside.createNewFile();
		// Both paths name keep.apk in the files dir, one directly and one by climbing two levels
		// out of the archive folder with ../../; the clean-up deletes neither.
		ArrayList<String> list = new ArrayList<String>(Arrays.asList(outside.getPath(),
				AppUpdaterManager.getFilePath("../../" + mApp.getFilesDir().getName() + "/keep.apk")));
		Robolectric.buildService(AppDownloadingService.class).create().get().onStartCommand(
				new Intent(AppDownloadingService.ACTION_CLEAN).putStringArrayListExtra(AppDownloadingService.EXTRA_REMOVELIST, list), 0, 1);
		assertTrue(outside.exists());
	}

	@Test
	public void ownDownloaderLoadsOverHttp() throws Exception {
		// getDownloader(null) gives the downloader that loads over plain HTTP instead of
		// DownloadManager.
		IDownloader own = AppDownloadingService.getDownloader(null);
		final Calls calls = new Calls();
		File file = new File(mApp.getFilesDir(), "app.apk");
		own.requestDownload(AppHost.serveFile(sApk) + "app.apk", file.getPath(), calls);
		final Calls failed = new Calls();
		File none = new File(mApp.getFilesDir(), "none.apk");
		// This load fails, so it reports start and finish false -1 and leaves no file.
		own.requestDownload("http://localhost:1/none.apk", none.getPath(), failed);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for both to reach their last entry: three for the success, two for the
				// failure.
				return calls.heard.size() == 3 && failed.heard.size() == 2;
			}
		});
		assertEquals(Arrays.asList("start", "progress " + sApk.length, "finish true 0"), calls.heard);
		assertEquals(sApk.length, file.length());
		assertEquals(Arrays.asList("start", "finish false -1"), failed.heard);
		assertFalse(none.exists());
	}

	@Test
	public void bindServiceWrapperWaitsForTheInterface() throws Exception {
		Intent intent = bindable(false);
		final BindServiceWrapper<IAppDownloader.Stub> wrapper = new BindServiceWrapper<IAppDownloader.Stub>(mApp, intent,
				IAppDownloader.Stub.class);
		final boolean[] bound = new boolean[1];
		// bindService waits until the interface arrives, so it runs on another thread while the
		// test thread waits for that thread to end.
		final Thread caller = new Thread(() -> bound[0] = wrapper.bindService());
		caller.start();
		AppHost.waitFor(() -> !caller.isAlive());
		assertTrue(bound[0]);
		assertEquals(1, wrapper.getService().download(info("com.example.app", 4), new Calls()));
		// After unbinding, the wrapper hands out no service.
		wrapper.unbindService();
		assertNull(wrapper.getService());
	}

	@Test
	public void loadServiceLoadsFilesForLoadHelpersListeners() throws Exception {
		Intent intent = new Intent(mApp, LoadService.class);
		shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, LoadService.class),
				Robolectric.buildService(LoadService.class, intent).create().get().onBind(intent));
		LoadHelper helper = LoadHelper.getInstance(mApp);
		// Idling lets LoadHelper's connection to LoadService arrive, so the listeners below are
		// told at once that it is bound.
		shadowOf(Looper.getMainLooper()).idle();
		final List<String> first = new ArrayList<String>();
		final List<String> second = new ArrayList<String>();
		// Each call registers a bound listener and a done listener and returns an id; done gets
		// the path and either a progress percent or the final result.
		helper.setActionInterfaces(done -> first.add("bound"), done -> first.add(done[0] + " " + done[1]));
		int secondId = helper.setActionInterfaces(done -> second.add("bound"), done -> second.add(done[0] + " " + done[1]));
		int thirdId = helper.setActionInterfaces(done -> {}, done -> second.add(done[0] + " " + done[1]));
		// The third listener's bound callback does nothing, so second holds a single bound entry.
		assertEquals(Arrays.asList("bound"), second);
		ILoadClient client = helper.getClient();
		String url = AppHost.serveFile(sApk) + "file";

		// a load keeps its index while the loads before it end
		final String progressed = new File(mApp.getFilesDir(), "a").getPath();
		int progressedIndex = client.doLoadContentProgress(url, progressed, sApk.length);
		final String plain = new File(mApp.getFilesDir(), "b").getPath();
		int plainIndex = client.doLoadContent(url, plain);
		// Registered after both loads started; first hears 0 and 100 percent for the progress
		// load, then its true result.
		client.registerCallback(helper.mCallbackStub, progressedIndex);
		AppHost.waitFor(() -> first.contains(progressed + " true"));
		assertEquals(Arrays.asList("bound", progressed + " 0", progressed + " 100"), first.subList(0, 3));

		helper.removeActionInterfaces(secondId);
		helper.removeActionInterfaces(thirdId);
		client.registerCallback(helper.mCallbackStub, plainIndex);
		AppHost.waitFor(() -> first.contains(plain + " true"));
		// Listeners removed by id hear no later results, while first still does.
		assertFalse(second.contains(plain + " true"));

		final String managed = new File(mApp.getFilesDir(), "c").getPath();
		client.registerCallback(helper.mCallbackStub, client.doLoadWithManager(url, managed, sApk.length));
		final Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// The load registers its receiver for ACTION_DOWNLOAD_COMPLETE only after it enqueues;
		// waiting for the receiver keeps complete's broadcast from being missed.
		AppHost.waitFor(() -> !shadowOf(mApp).getReceiversForIntent(done).isEmpty());
		complete(lastRequest(), sApk);
		AppHost.waitFor(() -> first.contains(managed + " true"));
		assertEquals(sApk.length, new File(managed).length());
		// Once the load has ended, its receiver is unregistered.
		assertTrue(shadowOf(mApp).getReceiversForIntent(done).isEmpty());

		final String failing = new File(mApp.getFilesDir(), "e").getPath();
		client.registerCallback(helper.mCallbackStub, client.doLoadWithManager(url, failing, sApk.length));
		AppHost.waitFor(() -> !shadowOf(mApp).getReceiversForIntent(done).isEmpty());
		request(lastRequest()).setStatus(DownloadManager.STATUS_FAILED);
		finished(lastRequest());
		// A FAILED status ends the managed load with false.
		AppHost.waitFor(() -> first.contains(failing + " false"));

		int stopped = client.doLoadContent(url, new File(mApp.getFilesDir(), "d").getPath());
		// Stopped before its callback is registered, the plain load never writes d.
		client.stopLoading(stopped);
		client.registerCallback(helper.mCallbackStub, stopped);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(mApp.getFilesDir(), "d").exists());
		int running = client.doLoadWithManager(url, new File(mApp.getFilesDir(), "d").getPath(), sApk.length);
		client.registerCallback(helper.mCallbackStub, running);
		AppHost.waitFor(() -> !shadowOf(mApp).getReceiversForIntent(done).isEmpty());
		final long id = lastRequest();
		// Stopping a managed load removes its request from DownloadManager.
		client.stopLoading(running);
		AppHost.waitFor(() -> shadowOf(mDownloads).getRequest(id) == null);

		// the connection breaks midway: no part of the file is left
		final String cut = new File(mApp.getFilesDir(), "f").getPath();
		// Registered like the others, so the false result for cut reaches first's done listener.
		client.registerCallback(helper.mCallbackStub, client.doLoadContentProgress(AppHost.serveFile(sApk, 100) + "file", cut, sApk.length));
		AppHost.waitFor(() -> first.contains(cut + " false"));
		assertFalse(new File(cut).exists());
	}
}
