/*
 * Robolectric tests of the updater: parsing and parcelling of update info, the helpers that place,
 * check and install a downloaded APK, the memory-check dialogs driven by faked StatFs figures, the
 * stored settings, and the download progress notification. Each test works on the application
 * taken in setUp. The memory test runs an AboutActivity to host its dialogs and changes the faked
 * external storage directory near its end.
 */
package com.velvevo.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;

import com.velvevo.AppTestRunner;
import com.velvevo.activity.AboutActivity;
import com.velvevo.updater.activity.DialogManager;
import com.velvevo.updater.downloader.Info;
import com.velvevo.updater.service.LoadFilesClient;
import com.velvevo.updater.service.MemoryCheckUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(AppTestRunner.class)
public class UpdaterTest {
	private Application mApp;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
	}

	@Test
	public void updateInfoComesFromJsonAnInfoOrAParcel() throws Exception {
		// The file name is built from the package name passed in, not from the url; critical 1
		// reads as true, and version_name comes back through getTextData.
		AppUpdaterInfo info = new AppUpdaterInfo(new JSONObject("{\"url\": \"http://updates.example/app.apk\", "
				+ "\"size_bytes\": 2048, \"version_code\": 4, \"version_name\": \"1.4\", \"critical\": 1, "
				+ "\"details\": [\"Faster start\", \"Fixes\"]}"), "com.example.app");
		assertEquals("com.example.app.apk", info.getFileName());
		assertEquals(2048, info.getSize());
		assertEquals(4, info.getVersionCode());
		assertEquals("1.4", info.getTextData());
		assertTrue(info.isCritical());
		info.setPercentDownload(40);

		// The parcel is rewound to 0 so createFromParcel reads from the start of what was written.
		Parcel parcel = Parcel.obtain();
		info.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		AppUpdaterInfo copy = AppUpdaterInfo.CREATOR.createFromParcel(parcel);
		assertEquals(0, copy.compareTo(info));
		assertEquals("com.example.app.apk", copy.getFileName());
		assertEquals(2048, copy.getSize());
		assertEquals(4, copy.getVersionCode());
		assertEquals("1.4", copy.getTextData());
		assertTrue(copy.isCritical());
		assertEquals(40, copy.getPercentDownload());
		assertArrayEquals(new String[] { "Faster start", "Fixes" }, copy.getDetails());

		// Building from the plain Info keeps the size and whatever compareTo compares, but drops
		// the critical flag and the details.
		AppUpdaterInfo plain = new AppUpdaterInfo((Info) copy);
		assertEquals(0, plain.compareTo(info));
		assertEquals(2048, plain.getSize());
		assertFalse(plain.isCritical());
		assertNull(plain.getDetails());
	}

	@Test
	public void installHelpersFindCheckAndInstallDownloadedFiles() throws Exception {
		String downloads = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/";
		// The query is dropped and only the last path segment is kept, so
		// .../files/app.apk?from=menu lands at Downloads/app.apk on external storage.
		String path = AppUpdaterManager.getFilePathFromUrl("http://updates.example/files/app.apk?from=menu");
		assertEquals(downloads + "app.apk", path);
		assertEquals(path, AppUpdaterManager.getFilePath(path));
		assertEquals("file://" + path, AppUpdaterManager.getFileNameUri("http://updates.example/app.apk").toString());

		InputStream in = getClass().getResourceAsStream("/update.apk");
		byte[] apk = new byte[in.available()];
		in.read(apk);
		FileOutputStream out = new FileOutputStream(path);
		out.write(apk);
		out.close();
		// An expected size of 0 accepts the file; with false as the third argument, a size
		// mismatch (length + 1) fails but leaves the file in place.
		assertTrue(AppUpdaterManager.checkDownloadedFile(path, 0));
		assertFalse(AppUpdaterManager.checkDownloadedFile(path, apk.length + 1, false));
		assertTrue(new File(path).exists());
		// With the matching size and version code 4 a VIEW intent on the file is started; the same
		// file with version code 5 is refused and deleted.
		assertTrue(AppUpdaterManager.installDownloadedApkByUrl(mApp, "http://updates.example/app.apk", apk.length, 4));
		Intent install = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(path, install.getData().getPath());
		assertFalse(AppUpdaterManager.installDownloadedApkByPath(mApp, path, apk.length, 5));
		assertFalse(new File(path).exists());
		// An empty file checked against the real length fails, and the two-argument form deletes
		// it.
		new FileOutputStream(path).close();
		assertFalse(AppUpdaterManager.checkDownloadedFile(path, apk.length));
		assertFalse(new File(path).exists());
	}

	private boolean checkMemory(AboutActivity activity, final List<String> cancels, int size) throws Exception {
		Info info = new AppUpdaterInfo(new JSONObject().put("url", "http://updates.example/a.apk").put("size_bytes", size)
				.put("version_code", 1), "com.example.app");
		return DialogManager.checkMemState(activity, dialog -> cancels.add("cancel"), info);
	}

	private String message() {
		return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void memoryCheckTellsWhatIsMissing() throws Exception {
		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		List<String> cancels = new ArrayList<String>();
		// registerStats takes total, free and available blocks. At Robolectric's 4096-byte block
		// the card has 10 blocks (40960 bytes) available and internal storage 1 block (4096
		// bytes).
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
		ShadowStatFs.registerStats("/data/data", 100, 1, 1);
		int block = 4096;

		// 11 blocks exceed the card's 10, so the card message shows; its positive button runs the
		// cancel listener once.
		assertFalse(checkMemory(activity, cancels, 11 * block));
		assertEquals(mApp.getString(R.string.not_enough_mem_sd), message());
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, cancels.size());

		// 2 blocks fit the card but not internal storage's 1 block. This dialog's button opens the
		// application settings instead of cancelling, so the count stays at 1.
		assertFalse(checkMemory(activity, cancels, 2 * block));
		assertEquals(mApp.getString(R.string.not_enough_mem_internal), message());
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, shadowOf(mApp).getNextStartedActivity().getAction());
		assertEquals(1, cancels.size());

		assertTrue(checkMemory(activity, cancels, block));
		// used space past 2 GB
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 0, 0);
		ShadowStatFs.registerStats("/data/data", 2000000, 0, 0);
		// With nothing available, used is the whole total: 1000000 × 4096 = 4096000000 and 2000000
		// × 4096 = 8192000000, both past what an int holds.
		assertEquals(4096000000L, MemoryCheckUtils.getUsedExternalMemory());
		assertEquals(8192000000L, MemoryCheckUtils.getUsedInternalMemory());

		// A directory that doesn't exist stands for a missing card; cancelling its dialog runs the
		// listener a second time.
		ShadowEnvironment.setExternalStorageDirectory(new File(mApp.getFilesDir(), "no-card").toPath());
		assertFalse(checkMemory(activity, cancels, block));
		assertEquals(mApp.getString(R.string.no_sd), message());
		DialogManager.cancelLastDialog();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, cancels.size());

		// 1572864 is 1.5 × 1048576, shown with one decimal; zero gives a bare 0 with no unit.
		assertEquals("1.5 MB", MemoryCheckUtils.formatFileString(1572864, true));
		assertEquals("0", MemoryCheckUtils.formatFileString(0, true));
	}

	@Test
	public void updaterSettingsRules() {
		PreferenceStorage storage = PreferenceStorage.getInstance(mApp);
		// Only the first call on a fresh store returns true.
		assertTrue(storage.isFirstStart());
		assertFalse(storage.isFirstStart());
		// Frequency is saved in seconds and read back in milliseconds: 3600 gives 3600000.
		storage.saveUpdateFrequency(3600);
		assertEquals(3600000, storage.getUpdateFrequency());
		// Each save moves the stored id into the previous slot, so after 7 then 8 the previous id
		// is 7 and the current one 8.
		storage.saveIdToPrefs(7);
		storage.saveIdToPrefs(8);
		assertEquals(7, storage.getPrevIdFromPrefs());
		assertEquals(8, storage.getIdFromPrefs());
		long before = System.currentTimeMillis();
		// A fresh store gives a time more than a day back; the static form, called afterwards,
		// must give a time from this run.
		long first = storage.getLastTimeUpdate();
		assertTrue(first < System.currentTimeMillis() - 24 * 60 * 60 * 1000);
		assertTrue(PreferenceStorage.getLastTimeUpdate(mApp) >= before);
	}

	@Test
	public void downloadNotificationShowsProgressUntilCancelled() {
		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(7, new Notification());
		// Reusing id 7 replaces the notification already posted, so the manager still holds one.
		// 50% of 2097152 bytes shows as 1.00MB/2.00MB.
		LoadFilesClient.showNotification(7, new Intent(mApp, AboutActivity.class), mApp, 50, 2 * 1024 * 1024);
		assertEquals(1, shadowOf(nm).size());
		Notification shown = shadowOf(nm).getNotification(7);
		assertEquals("Downloading Velvevo News 50% 1.00MB/2.00MB", shadowOf(shown).getContentText().toString());
		assertEquals("Downloading", shadowOf(shown).getContentTitle().toString());
		assertEquals(50, shadowOf(shown).getProgress());
		LoadFilesClient.cancelNotification(7, mApp);
		assertEquals(0, shadowOf(nm).size());
	}
}
