/*
 * Checks whether external and internal free memory can hold an update of the given size and, when
 * they can't, shows one alert explaining why. checkMemState reads both free-space values, picks
 * the first failing case, and shows a dialog through showAlertDialog only when the context is an
 * Activity that is still running. The last dialog shown is kept in a static field, so
 * cancelLastDialog can dismiss it later from anywhere.
 */
package com.velvevo.updater.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.velvevo.updater.R;
import com.velvevo.updater.downloader.Info;
import com.velvevo.updater.service.MemoryCheckUtils;

public class DialogManager {

	private static final String TAG = "CheckUpdateActivity";
	public static final String ACTION_CHECKED = "com.velvevo.updater.ACTION_CHECKED";
	public static final String EXTRA_FORCE = "force";
	public static final String EXTRA_INFO = "info";

	/**
	 * Holds only the most recent dialog; showing a new one overwrites the reference without
	 * closing the old one.
	 */
	private static Dialog mDialog;

	/**
	 * Returns true only when every check passes; a failing check returns false even when no dialog
	 * could be shown.
	 */
	public static boolean checkMemState(final Context context, final OnCancelListener cancelListener,
			Info info) {
		boolean result = false;
		long sizeSd = MemoryCheckUtils.getFreeExternalMemory();
		long sizeInt = MemoryCheckUtils.getFreeInternalMemory();
		boolean showDialog = false;
		// A non-Activity context, or a finishing Activity, suppresses the dialogs but not the
		// checks.
		if (context instanceof Activity) {
			showDialog = ((Activity) context).getMainLooper() != null
					&& !((Activity) context).isFinishing();
			Log.w(TAG, "checkMemState " + showDialog);
		}
		// A negative external value is treated as its own case, ahead of the size comparisons.
		if (sizeSd < 0) {
			if (showDialog)
				showAlertDialog(context, R.string.no_sd, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancelListener.onCancel(dialog);
					}
				}, cancelListener);
		} else if (sizeSd < info.getSize()) {
			if (showDialog)
				showAlertDialog(context, R.string.not_enough_mem_sd, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancelListener.onCancel(dialog);
					}
				}, cancelListener);
		} else if (sizeInt < info.getSize()) {
			if (showDialog)
				showAlertDialog(context, R.string.not_enough_mem_internal, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Unlike the other two cases, OK here opens the system application
						// settings instead of cancelling.
						context.startActivity(new Intent(
								Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
					}
				}, cancelListener);
		} else {
			result = true;
		}
		return result;
	}

	private static void showAlertDialog(Context context, int messageId,
			OnClickListener listenerClick, OnCancelListener cancelListener) {
		String message = context.getString(messageId);
		// An empty message string means no dialog is built, and mDialog keeps its previous value.
		if (TextUtils.isEmpty(message)) {
			Log.w(TAG, "showAlertDialog " + messageId + " id don't exist!");
		} else {
			mDialog = new AlertDialog.Builder(context).setIcon(getIconDialog(context))
					.setTitle(R.string.app_name).setMessage(message)
					.setPositiveButton(R.string.ok_btn, listenerClick)
					.setOnCancelListener(cancelListener).create();
			mDialog.show();
		}
	}

	private static int getIconDialog(Context context) {
		int resId = R.drawable.icon;
		try {
			// Prefers a drawable named "ic_launcher" in the running package; a result of 0 or any
			// exception leaves the bundled icon.
			resId = context.getResources().getIdentifier("ic_launcher", "drawable",
					context.getPackageName());
			if (resId == 0) {
				resId = R.drawable.icon;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resId;
	}

	public static void cancelLastDialog() {
		if (mDialog != null) {
			if (mDialog.isShowing()) {
				mDialog.cancel();
			}
			// Cleared even when the dialog was already hidden, so a second call does nothing.
			mDialog = null;
		}
	}

}
