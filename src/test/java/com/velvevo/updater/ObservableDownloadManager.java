/*
 * Wraps the shadow DownloadManager's query so a test can watch downloads the way the app does.
 * Each query copies the shadow's rows into a new MatrixCursor with a fixed column set. It then
 * ties that cursor to the DOWNLOADS uri, so a notifyChange on that uri reaches observers
 * registered on it.
 */
package com.velvevo.updater;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Plays the system's DownloadManager, whose query cursors tell content observers of changes:
 * Robolectric's refuse observers. A test tells of progress with
 * getContentResolver().notifyChange(DOWNLOADS, null), as the system does.
 */
@Implements(DownloadManager.class)
public class ObservableDownloadManager extends ShadowDownloadManager {
	public static final Uri DOWNLOADS = Uri.parse("content://downloads/my_downloads");
	private static final String[] COLUMNS = { DownloadManager.COLUMN_ID, DownloadManager.COLUMN_LOCAL_URI,
			DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
			DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON };

	@Implementation
	protected Cursor query(DownloadManager.Query query) {
		Cursor requests = super.query(query);
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		while (requests.moveToNext()) {
			// The reason column is always 0, whatever the shadow holds; the other five values are
			// copied in COLUMNS order.
			cursor.addRow(new Object[] { requests.getLong(requests.getColumnIndex(COLUMNS[0])),
					requests.getString(requests.getColumnIndex(COLUMNS[1])),
					requests.getLong(requests.getColumnIndex(COLUMNS[2])),
					requests.getLong(requests.getColumnIndex(COLUMNS[3])),
					requests.getInt(requests.getColumnIndex(COLUMNS[4])), 0 });
		}
		cursor.setNotificationUri(RuntimeEnvironment.getApplication().getContentResolver(), DOWNLOADS);
		return cursor;
	}
}
