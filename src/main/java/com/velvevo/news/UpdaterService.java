/*
 * Background news check: each start command launches at most one worker thread, which downloads a
 * JSON array of news, builds an Intent for MainActivity carrying either the parsed News items or
 * an error string resource, and posts a notification when unread items remain. The service stops
 * itself when the thread finishes, and clears the thread field under the service lock so that a
 * later start can launch a new one. Read, reported and last-seen news ids live in
 * PreferenceStorage. The request builder, the statistics report, the freshness check and the
 * unread counters all share them.
 */
package com.velvevo.news;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.velvevo.activity.MainActivity;
import com.velvevo.library.utils.connection.Connection;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;

public class UpdaterService extends Service {
	private static final String TAG = "UpdaterService";

	public static final String SERVER_URL = "http://news.example/";

	public static final String EXTRA_NEWS = "news";
	public static final String EXTRA_ERROR = "error";

	/**
	 * Running worker thread, or null when none; read and written only while holding the service
	 * lock.
	 */
	private NewsUpdater mNewsUpdater;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand");

		runNewsUpdater();

		// START_STICKY asks the system to recreate the service if its process is killed; a
		// repeated start command only launches a thread if none is running.
		return START_STICKY;
	}

	/**
	 * Synchronized with the reset in NewsUpdater.run, so two start commands arriving together
	 * cannot both see null and start two threads.
	 */
	private synchronized void runNewsUpdater() {
		if (mNewsUpdater == null) {
			mNewsUpdater = new NewsUpdater();
			mNewsUpdater.start();
		}
	}

	private class NewsUpdater extends Thread {

		@Override
		public void run() {
			Log.i(TAG, "run");

			try {
				// addIfNoUnread is false here, so a null result means every received item was
				// already seen last time, and nothing is shown.
				Intent intent = getNewsIntent(UpdaterService.this, false);
				if (intent != null) {
					showNotification(UpdaterService.this, intent);
				}
			} catch (Exception ex) {
				// Any failure is swallowed so that the field reset and stopSelf below always run.
				ex.printStackTrace();
			}

			synchronized (UpdaterService.this) {
				// Cleared before stopSelf so a start command arriving afterwards starts a fresh
				// thread instead of finding the finished one.
				mNewsUpdater = null;
			}
			UpdaterService.this.stopSelf();
		}
	}

	/**
	 * Records the elapsedRealtime clock, which counts from boot, not wall-clock time, as the
	 * moment of the last successful download.
	 */
	private static void saveTime(final Context context) {
		Log.i(TAG, "saveTime " + SystemClock.elapsedRealtime());
		PreferenceStorage
				.getInstance(context)
				.saveLastTimeAlarm(SystemClock.elapsedRealtime());
	}

	private static final String ID = "?ids=";
	/**
	 * Built once at class load; getVersion appends the app version code after the trailing version
	 * parameter.
	 */
	private static final String VERSION = "&android=" + Build.VERSION.SDK_INT
			+ "&model="
			+ URLEncoder.encode(LGInformerApplication.getBuildModel())
			+ "&version=";
	private static final String URL_VIEW = SERVER_URL + "json/getting_json2.php";
	private static final String URL_STAT = SERVER_URL + "json/stat.php?url=1&ids=";

	/**
	 * Returns the query suffix with the installed versionCode, so versionCode 15 gives VERSION
	 * followed by 15; if the package lookup fails, the fixed value 2 is used instead.
	 */
	private static String getVersion(Context context) {
		String version = null;

		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
			version = String.valueOf(pi.versionCode);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (version == null) {
			version = "2";
		}

		return VERSION + version;
	}

	/**
	 * Full download URL: the stored read-ids string is appended as is after the ids parameter,
	 * followed by the version suffix.
	 */
	private static String getRequest(String readNews, Context context) {
		// empty read ids are sent as "0"
		String retString = URL_VIEW
				+ ID
				+ (TextUtils.isEmpty(readNews) ? "0" : readNews)
				+ getVersion(context);

		Log.w(TAG, "getRequest " + retString);
		return retString;
	}

	/**
	 * Reports read ids that were not reported before to the statistics URL, then stores the whole
	 * read-ids string as reported. Returns false only when an exception is thrown; having nothing
	 * new to send still returns true.
	 */
	public static boolean formStatisticsRequest(Context context) {
		boolean ret = true;
		try {
			PreferenceStorage preferenceStorage = PreferenceStorage
					.getInstance(context);
			String readNews = preferenceStorage.getReadIds();
			ArrayList<Integer> listReadIds = preferenceStorage
					.getReadIdsInteger();
			ArrayList<Integer> listStatIds = preferenceStorage
					.getStatIdsInteger();

			// keep only read ids that have not been reported yet
			for (int i = 0; i < listReadIds.size(); ++i) {
				Integer item = listReadIds.get(i);
				if (listStatIds.contains(item)) {
					// remove(Object) removes the Integer by value, not by index, and i-- keeps the
					// loop from skipping the element that shifts into slot i. Example: read
					// [3,5,7] with reported [5] leaves [3,7].
					listReadIds.remove(item);
					i--;
					continue;
				}
			}

			int ids[] = PreferenceStorage.convertArrayListInt(listReadIds);

			String statNewsIds = PreferenceStorage.convertIntArrayToString(ids);

			// Nothing is sent when there are no read ids or when every read id was already
			// reported.
			if (!TextUtils.isEmpty(readNews) && !TextUtils.isEmpty(statNewsIds)) {
				Connection.initAppUserAgent(context);
				String url = URL_STAT + statNewsIds + getVersion(context);
				Log.w(TAG, "formStatisticsRequest " + url);
				String resultString = Connection.loadTextByUrl(
						Connection.createHttpClient(), url);
				Log.w(TAG, "formStatisticsRequest " + resultString);
				// The full read list, not just the new ids, becomes the reported set, so the next
				// call filters against everything read so far.
				preferenceStorage.setStatIds(readNews);
			}
		} catch (Exception e) {
			ret = false;
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Downloads and parses news and returns an Intent for MainActivity. EXTRA_NEWS holds the
	 * sorted items; on a parse, network, empty or storage failure, EXTRA_ERROR holds a string
	 * resource id instead. Returns null only when addIfNoUnread is false and every item id is
	 * among the last stored news ids.
	 */
	public static Intent getNewsIntent(final Context context,
			boolean addIfNoUnread) {
		Intent retIntent = null;

		PreferenceStorage preferenceStorage = PreferenceStorage
				.getInstance(context);

		String jsonString = null;
		JSONArray jsonArray = null;
		try {
			Connection.initAppUserAgent(context);
			String jsonStringFull = Connection.loadTextByUrl(
					Connection.createHttpClient(),
					getRequest(preferenceStorage.getReadIds(), context));
			Log.w(TAG,
					"jsonFullString loaded, length()="
							+ (jsonStringFull == null ? "0"
									: jsonStringFull.length()));

			jsonString = jsonStringFull;
			// A null body becomes an empty string, which JSONArray rejects, so it ends up in the
			// parse-error branch.
			if (jsonString == null) {
				jsonString = "";
			}

			jsonArray = new JSONArray(jsonString);

		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, ">>>>>>>>");
			Log.e(TAG, "" + jsonString);
			Log.e(TAG, "<<<<<<<<");

			retIntent = new Intent(context, MainActivity.class);
			retIntent.putExtra(EXTRA_ERROR, R.string.no_unread_news);
			return retIntent;

		} catch (IOException e) {
			e.printStackTrace();

			retIntent = new Intent(context, MainActivity.class);
			retIntent.putExtra(EXTRA_ERROR, R.string.no_connection);
			return retIntent;
		}

		// Only a parsed response reaches here, so the stored time is updated on success, even when
		// the array is empty.
		saveTime(context);

		if (jsonArray.length() == 0) {
			// no news received

			retIntent = new Intent(context, MainActivity.class);
			retIntent.putExtra(EXTRA_ERROR, R.string.no_fresh_news);

			// get the tracker instance
			EasyTracker tracker = EasyTracker.getTracker();

			tracker.sendEvent(" informer ", "no data", null, 0L);
		} else {
			// news received

			// get the tracker instance
			EasyTracker tracker = EasyTracker.getTracker();

			tracker.sendEvent(" informer ", "data loaded", null,
					Long.valueOf(jsonArray.length()));

			// Items go under the app's folder on external storage; if that folder cannot be
			// created, the path falls back to the app's directory on the data partition.
			String dir = Environment.getExternalStorageDirectory()
					+ "/Android/data/" + context.getPackageName() + "/news/";
			File dirFile = new File(dir);
			if (!dirFile.exists()) {
				if (!dirFile.mkdirs()) {
					dir = Environment.getDataDirectory() + "/data/"
							+ context.getPackageName() + "/news/";
					dirFile = new File(dir);
				}
			}
			// File.delete removes a directory only when it is empty; mkdirs then makes sure the
			// directory exists before the News objects are built with this path.
			dirFile.delete();
			dirFile.mkdirs();
			News[] news = null;
			try {
				news = new News[jsonArray.length()];
				for (int i = 0; i < news.length; ++i) {
					// Each News is built from its JSON object and the directory; an IOException
					// from it yields the error_storage result.
					news[i] = new News(dir, jsonArray.getJSONObject(i));
				}
				// Newest first by id: ids 3, 7, 5 sort to 7, 5, 3.
				Arrays.sort(news, new Comparator<News>() {

					@Override
					public int compare(News object1, News object2) {
						return object1.getId() > object2.getId() ? -1
								: object1.getId() < object2.getId() ? 1 : 0;
					}
				});

				if (!addIfNoUnread) {
					// check for fresh news
					// assume that all news were already received before
					boolean oldNews = true;
					ArrayList<Integer> arrayLastNewsIdsInteger;
					for (News item : news) {
						boolean contains = false;
						arrayLastNewsIdsInteger = preferenceStorage
								.getLastNewsIdsInteger();
						if ((arrayLastNewsIdsInteger != null)
								&& (!arrayLastNewsIdsInteger.isEmpty())) {
							for (int integer : arrayLastNewsIdsInteger) {
								if (integer == item.getId()) {
									contains = true;
									break;
								}
							}
						}

						if (!contains) {
							// the news is not found
							oldNews = false;
						}
					}

					if (oldNews) {
						Log.w(TAG, "no fresh news found!");
						// we should not notify
						return null;
					}
				}

				// Stores the current ids so the next call without addIfNoUnread can tell whether
				// anything is new.
				preferenceStorage.setLastNewsIds(news);

				retIntent = new Intent(context, MainActivity.class);
				retIntent.putExtra(EXTRA_NEWS, news);

			} catch (IOException e) {
				e.printStackTrace();
				retIntent = new Intent(context, MainActivity.class);
				retIntent.putExtra(EXTRA_ERROR, R.string.error_storage);
			} catch (JSONException e) {
				e.printStackTrace();
				retIntent = new Intent(context, MainActivity.class);
				retIntent.putExtra(EXTRA_ERROR, R.string.no_unread_news);
			}
		}

		return retIntent;
	}

	/**
	 * Counts all items in the Intent, read or not; gives 0 when the Intent carries an error
	 * instead of news.
	 */
	public static int getNumMessages(Intent intent) {
		Parcelable[] news = intent.getParcelableArrayExtra(EXTRA_NEWS);

		return news == null ? 0 : news.length;
	}

	/**
	 * Counts items whose id is not in the stored read ids; items 7, 5, 3 with 5 read give 2. The
	 * int cast makes indexOf box an Integer, so ids match by value.
	 */
	public static int getNumMessages(final Context context, Intent intent) {
		int messages = 0;

		ArrayList<Integer> listReadIds = PreferenceStorage
				.getInstance(context).getReadIdsInteger();

		Parcelable[] tempNews = intent.getParcelableArrayExtra(EXTRA_NEWS);
		if (tempNews != null) {
			News[] news = new News[tempNews.length];
			for (int i = 0; i < tempNews.length; ++i) {
				news[i] = (News) tempNews[i];
			}
			messages = news.length;
			for (News item : news) {
				int index = listReadIds.indexOf((int) item.getId());
				if (index >= 0) {
					messages--;
				}
			}
		}

		return messages;
	}

	/**
	 * Same unread filter as getNumMessages, returning the titles of the unread items in the
	 * Intent's order.
	 */
	public static ArrayList<String> getTitlesMessages(final Context context,
			Intent intent) {
		ArrayList<String> result = new ArrayList<String>();

		ArrayList<Integer> listReadIds = PreferenceStorage
				.getInstance(context).getReadIdsInteger();
		int messages = 0;

		Parcelable[] tempNews = intent.getParcelableArrayExtra(EXTRA_NEWS);
		if (tempNews != null) {
			News[] news = new News[tempNews.length];
			for (int i = 0; i < tempNews.length; ++i) {
				news[i] = (News) tempNews[i];
			}
			messages = news.length;
			for (News item : news) {
				int index = listReadIds.indexOf((int) item.getId());
				if (index >= 0) {
					messages--;
				} else {
					result.add(item.getTitle());
				}
			}
		}

		return result;
	}

	/**
	 * Posts one notification for the unread news in the intent, or does nothing when none are
	 * unread. The same intent, with FLAG_ACTIVITY_NEW_TASK added, opens when the notification is
	 * tapped.
	 */
	public static void showNotification(Context context, Intent intent) {
		int numMessages = getNumMessages(context, intent);
		if (numMessages == 0) {
			return;
		}
		// open the activity in a new task
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		String contentTitle = null;
		// The title picks a string resource by count: one for exactly 1, one for exactly 5, and a
		// formatted one with the count for any other number.
		if (numMessages == 1) {
			contentTitle = context.getString(R.string.name_notification_one);
		} else if (numMessages == 5) {
			contentTitle = context.getString(R.string.name_notification_5);
		} else {
			contentTitle = context.getString(R.string.name_notification_more,
					numMessages);
		}

		// FLAG_UPDATE_CURRENT with request code 0 makes each new notification replace the extras
		// of the earlier pending intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		String tickerText = context.getString(R.string.notif_title);

		String contentText = "";
		ArrayList<String> listTitles = getTitlesMessages(context, intent);
		StringBuilder builder = new StringBuilder();
		for(String s : listTitles){
			builder.append(s).append(";\n");
		}
		// Drops the trailing ";\n" after the last title. The list holds at least one title,
		// because numMessages is above zero and both use the same read-id filter.
		builder.delete(builder.length() - 2, builder.length());
		contentText = builder.toString();
		
		Notification notification = new NotificationCompat.Builder(context)
				.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(contentTitle).bigText(contentText))
				.setSmallIcon(R.drawable.informer_white)
				.setContentIntent(pendingIntent).setTicker(tickerText)
				.setContentTitle(tickerText).setContentText(contentTitle)
				.setAutoCancel(true).build();

		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed drawable id serves as the notification id, so each new notification replaces the
		// previous one rather than stacking.
		manager.notify(R.drawable.lg_logo2, notification);

		// get the tracker instance
		EasyTracker tracker = EasyTracker.getTracker();

		tracker.sendEvent(" informer ", "notification shown", null,
				Long.valueOf(numMessages));
	}
}
