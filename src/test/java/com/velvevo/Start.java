/*
 * Walks the chain of activities the app opens, one at a time. Each one is built and set up from
 * its intent, the main looper is drained, and its visible texts are dumped. The first activity it
 * started then becomes the next one, until an activity starts nothing.
 */
package com.velvevo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import example.news.NewsServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does, with the news server stand-in behind news.example, and
 * prints what the screen shows: the activity on top and each one that the app starts.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(AppTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		NewsServer server = new NewsServer(0, new File("stubs/example/news/news.json"));
		// The proxy properties send the app's requests to the local server.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
		// Each activity is left running; nothing is paused or destroyed before the next one is
		// built.
		while (activity != null) {
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("== " + activity.getClass().getName());
			print(activity.getWindow().getDecorView());
			Intent started = shadowOf(activity).getNextStartedActivity();
			activity = started == null ? null : Robolectric.buildActivity(Class.forName(started.getComponent()
					.getClassName()).asSubclass(Activity.class), started).setup().get();
		}
		server.stop();
	}

	private static void print(View view) {
		// A hidden view is skipped with all its children. Button is tested before TextView because
		// a Button is a TextView, so buttons print in brackets and other texts print only when
		// non-empty.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof Button) {
			System.out.println("[" + ((Button) view).getText() + "]");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
