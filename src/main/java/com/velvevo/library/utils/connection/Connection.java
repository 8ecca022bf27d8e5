/*
 * Every request sends sUserAgent and goes through a client the caller passes in; getClient lazily
 * creates one shared client. getInputStream is the single gate for all loads. It rejects non-2xx
 * answers and, when asked, a declared length that differs, and it consumes the body before
 * throwing, so callers only ever hold an accepted entity. loadTextByUrl and loadStreamToFile build
 * on it without a size check.
 */
package com.velvevo.library.utils.connection;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * HTTP GETs with the app's User-Agent. The clients go through the proxy that the JVM's
 * http.proxyHost and http.proxyPort name.
 */
public class Connection {
	private static final String TAG = "Connection";

	/**
	 * Used until initAppUserAgent or setUserAgent replaces it; later requests pick up the new
	 * value because it is read on each request.
	 */
	private static String sUserAgent = "Android " + Build.VERSION.RELEASE + "; " + Build.MODEL;
	private static AbstractHttpClient sClient;

	public static String getUserAgent() {
		return sUserAgent;
	}

	public static void setUserAgent(String agent) {
		sUserAgent = agent;
	}

	/**
	 * Names the app in the User-Agent, for example "com.velvevo.news/1.3 (Android 15; Pixel)".
	 */
	public static void initAppUserAgent(Context context) {
		// If the package lookup fails the agent is still built, with an empty version after the
		// slash.
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		setUserAgent(context.getPackageName() + "/" + version + " (Android " + Build.VERSION.RELEASE + "; "
				+ Build.MODEL + ")");
	}

	public static AbstractHttpClient createHttpClient() {
		return new SystemDefaultHttpClient();
	}

	/**
	 * The client that file loads share.
	 */
	public static synchronized AbstractHttpClient getClient() {
		// Synchronized, so concurrent first calls still create only one client.
		if (sClient == null) {
			sClient = createHttpClient();
		}
		return sClient;
	}

	/**
	 * Gives the body of a 2xx answer, which the caller must consume. An expectedSize above 0 must
	 * be the length that the server gives, when it gives one; headers may be null.
	 */
	public static HttpEntity getInputStream(AbstractHttpClient client, String url, int expectedSize, Header[] headers)
			throws IOException {
		HttpGet request = new HttpGet(url);
		request.setHeader("User-Agent", sUserAgent);
		if (headers != null) {
			for (Header header : headers) {
				request.addHeader(header);
			}
		}
		HttpResponse response = client.execute(request);
		HttpEntity entity = response.getEntity();
		int status = response.getStatusLine().getStatusCode();
		// Any status outside 200–299, such as 304 or 404, fails; the entity is consumed first so
		// the client's connection is released.
		if (status / 100 != 2 || entity == null) {
			EntityUtils.consume(entity);
			throw new IOException(url + ": " + response.getStatusLine());
		}
		long length = entity.getContentLength();
		// getContentLength is -1 when the server declares no length, so only a declared length is
		// checked: expectedSize 1000 against a declared 900 throws, against -1 it passes.
		if (expectedSize > 0 && length >= 0 && length != expectedSize) {
			EntityUtils.consume(entity);
			throw new IOException(url + ": " + length + " bytes, not " + expectedSize);
		}
		return entity;
	}

	public static String loadTextByUrl(AbstractHttpClient client, String url) throws IOException {
		return EntityUtils.toString(getInputStream(client, url, 0, null), "UTF-8");
	}

	/**
	 * Writes the body to the file. Gives false, and leaves no file, when it does not load whole.
	 */
	public static boolean loadStreamToFile(AbstractHttpClient client, String url, File file) {
		try {
			HttpEntity entity = getInputStream(client, url, 0, null);
			OutputStream out = new FileOutputStream(file);
			try {
				entity.writeTo(out);
			} finally {
				out.close();
			}
			// An unknown length accepts whatever arrived; otherwise the bytes on disk must equal
			// the declared count, e.g. 3000 of 5000 falls through to the delete and gives false.
			if (entity.getContentLength() < 0 || entity.getContentLength() == file.length()) {
				return true;
			}
		} catch (IOException e) {
			Log.w(TAG, "loadStreamToFile " + url + " " + e);
		}
		file.delete();
		return false;
	}
}
