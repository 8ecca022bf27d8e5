/*
 * Shows the app's version name and version code in a text view and offers a feedback button that
 * opens an email send intent. The email is prefilled with a fixed support address, a subject built
 * from two string resources, and the same version text as its body, so getAboutApp feeds both the
 * label and the email. Pressing the home or menu key finishes the activity.
 */
package com.velvevo.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velvevo.news.R;

/**
 * This activity displays information about this software and make possible to
 * leave a feedback by email.
 * 
 */
public class AboutActivity extends ParentActivity
{
	private static final String TAG = "AboutActivity";

	private static final String EMAIL_SUPPORT = "feedback@mail.example";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.w(TAG, "onCreate");

		setContentView(R.layout.about2);

		// set textfield about app
		final TextView textAboutApp = (TextView) this
				.findViewById(R.id.text_about_app);
		textAboutApp.setText(getAboutApp());

		final Button btnFeedback = (Button) this
				.findViewById(R.id.btn_feedback);
		btnFeedback.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				startActivity(getEmailIntent());
			}
		});
	}

	/**
	 * Builds "<app_version> <versionName>; <build> <versionCode>", so versionName 1.2 and
	 * versionCode 7 give the version label, 1.2, a semicolon, the build label and 7. If the
	 * package lookup fails, it returns an empty string, which leaves both the label and the email
	 * body blank.
	 */
	private String getAboutApp() {
		String ret = "";
		PackageManager manager = this.getPackageManager();
		try {
			final PackageInfo info = manager.getPackageInfo(
					this.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			ret += getString(R.string.app_version) + " " + info.versionName
					+ "; " + getString(R.string.build) + " "
					+ info.versionCode;
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return ret;
	}

	private Intent getEmailIntent() {
		// ACTION_SEND with type text/plain lets any app that handles plain-text sends receive
		// this. EXTRA_EMAIL must be a String array of recipients.
		final Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_EMAIL,
				new String[] { EMAIL_SUPPORT });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject) + " " + getString(R.string.app_name));
		emailIntent.putExtra(Intent.EXTRA_TEXT, getAboutApp());
		return emailIntent;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// After finishing, the key is still passed to super, so default handling continues.
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_MENU:
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
}
