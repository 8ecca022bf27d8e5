/*
 * Formats a crash for the analytics exception reporter as one string holding device model, API
 * level, build fingerprint, thread name and the full stack trace.
 */
package com.velvevo.news;

import android.content.Context;
import android.os.Build;

import com.google.analytics.tracking.android.ExceptionParser;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Extend ExceptionParser by adding Build.MODEL
 *
 */
public class AnalyticsExceptionParser implements ExceptionParser {

    public AnalyticsExceptionParser(Context pContext) {
    }

    @Override
    public String getDescription(String pThread, Throwable pThrowable) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        // Printing into a StringWriter captures the whole trace, causes included, as text.
        pThrowable.printStackTrace(printWriter);
        String exceptionData = writer.toString();
        return "model=" + Build.MODEL + "    API:" + Build.VERSION.SDK_INT + "    fingerprint=" + Build.FINGERPRINT + 
                "    Thread: "+ pThread + "    Exception: \n      " + exceptionData;
    }

}
