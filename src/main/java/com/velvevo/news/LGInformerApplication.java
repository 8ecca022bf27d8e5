/*
 * At startup, ensures the resource configuration has a locale, falling back to the JVM default. It
 * then attaches the analytics tracker to this context. When the default uncaught-exception handler
 * is the tracker's ExceptionReporter, it installs AnalyticsExceptionParser so crash reports carry
 * device details. Also offers a static check of the app's signing certificate and device brand
 * that reports failure through a toast.
 */
package com.velvevo.news;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;

import java.util.Locale;

/**
 * Application class for put analytics tracker to {@link EasyTracker}, check locale.
 *
 */
public class LGInformerApplication extends Application {

    @Override
    public void onCreate() {

        Configuration config = getResources().getConfiguration();

        if (config == null || config.locale == null) {
            Log.e("LGInformerApplication", "Locale = null || config = null!!!");

            // When the locale is missing, the default locale is written into the configuration and
            // applied with the current display metrics.
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);

            config.locale = Locale.getDefault();
            getResources().updateConfiguration(config, metrics);
        } else {
            Log.e("LGInformerApplication", "Locale = " + config.locale);
        }

        // Analytics setup failures are only printed, so application start continues.
        try {
            EasyTracker.getInstance().setContext(this);

            Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            if (uncaughtExceptionHandler instanceof ExceptionReporter) {
                ExceptionReporter exceptionReporter = (ExceptionReporter) uncaughtExceptionHandler;
                exceptionReporter.setExceptionParser(new AnalyticsExceptionParser(this));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // super.onCreate runs after the locale and tracker setup.
        super.onCreate();
    }

    /**
     * Check apk signature and device brand, showing a toast on failure
     *
     * @param context app context
     * @return false if the signature or the device brand does not match
     */
    public static boolean checkSignature(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Compares the hash code of the first signing certificate with a fixed constant; a
            // mismatch shows a toast and returns false before the brand is checked.
            int signature = packageInfo.signatures[0].hashCode();
            if (signature != 407123896) {
                Toast.makeText(context, "Invalid APK signature! " + context.getString(R.string.app_name) + " " + context.getPackageName(), Toast.LENGTH_LONG).show();
                return false;
            } else if (!Build.BRAND.toLowerCase(Locale.getDefault()).contains("lg")) {
                Toast.makeText(context, "NOT LG device! " + context.getString(R.string.app_name), Toast.LENGTH_LONG).show();
                return false;
            }
        } catch (Exception e) {
            // Any exception while reading package info is printed, and the method goes on to
            // return true.
            e.printStackTrace();
        }

        return true;
    }

    public static String getBuildModel() {
        return Build.MODEL;
    }

}
