/*
 * Clears WebView form data and web storage for an activity, and deletes files under its cache
 * directory unless it is finishing. Each WebView call sits in its own try block, so a failure is
 * printed and the remaining steps still run.
 */
package com.velvevo.activity;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebStorage;
import android.webkit.WebViewDatabase;

import java.io.File;

public class NewsHelper {
	private static final String TAG = "NewsHelper";
	private static final String PREFS_NAME_DIR = "shared_prefs";

	public static void clearCache(final Activity activity) {
		Log.i(TAG, "clearCache() ");
		// cache files are only deleted while the activity is not finishing
		if (activity.isFinishing()) {
			try {
				WebViewDatabase.getInstance(activity).clearFormData();
				WebStorage.getInstance().deleteAllData();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				WebViewDatabase.getInstance(activity).clearFormData();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			File cache = activity.getCacheDir();
			for (File dir : cache.listFiles()) {
				// keep the shared preferences directory
				if (!dir.isDirectory()
						|| !dir.getAbsolutePath().contains(PREFS_NAME_DIR)) {
					clearCacheDirectory(dir);
				}
			}
			try {
				WebViewDatabase.getInstance(activity).clearFormData();
				WebStorage.getInstance().deleteAllData();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Deletes plain files only: directories are walked but left in place, and a null argument is
	 * ignored.
	 */
	private static void clearCacheDirectory(final File mainFile) {
		if (mainFile != null) {
			if (!mainFile.isDirectory()) {
				mainFile.delete();
			} else {
				for(File dir : mainFile.listFiles()) {
					clearCacheDirectory(dir);
				}
			}
		}
	}
}
