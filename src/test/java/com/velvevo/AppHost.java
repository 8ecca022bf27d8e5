/*
 * Test helpers that set up what the app talks to: a local news server reached through the JVM
 * proxy properties, a plain file server, a faked active network, and a polling wait that keeps the
 * main looper moving. Tests call serveNews before launching, so the app's first load already goes
 * to the local server.
 */
package com.velvevo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import example.news.NewsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Plays the parts of the app's surroundings: the news server behind news.example, the network.
 */
public final class AppHost {
	public static final String NEWS = "stubs/example/news/news.json";

	/**
	 * Starts the news server stand-in on this data file and points news.example at it.
	 */
	public static NewsServer serveNews(File data) throws Exception {
		NewsServer server = new NewsServer(0, data);
		// Connection's clients read these properties, so every app request, for any host, reaches
		// this server.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		return server;
	}

	public static NewsServer serveNews(String json) throws Exception {
		File data = File.createTempFile("news", ".json");
		FileOutputStream out = new FileOutputStream(data);
		out.write(json.getBytes("UTF-8"));
		out.close();
		return serveNews(data);
	}

	public static String serveFile(byte[] body) throws IOException {
		return serveFile(body, body.length);
	}

	/**
	 * A file server on this machine, which answers each GET with these bytes, cut after sent of them.
	 */
	public static String serveFile(final byte[] body, final int sent) throws IOException {
		// Port 0 lets the system pick a free port, which is read back for the returned URL.
		HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// The declared length is always the full body, e.g. a 1000-byte body with sent 600
				// gives a response that ends 400 bytes short, which a size check has to catch.
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body, 0, sent);
				exchange.close();
			}
		});
		server.start();
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	/**
	 * A ConnectivityManager.TYPE_*, or -1 for no network.
	 */
	public static void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how no network looks to the app.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Runs the main looper until the condition holds; background work goes on meanwhile.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Fails after about 10 s of wall time. Each round idles the main looper first, so posted
		// results are delivered before the check, then sleeps so that background threads can
		// progress.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(10);
		}
	}
}
