package com.velvevo.activity;

import android.app.Activity;

/**
 * The base of the app's plain screens, About and the user agreement.
 */
public class ParentActivity extends Activity {
}
