/*
 * Relays a WebView's load events to one optional listener and keeps the page on the item it was
 * made for. onPageStarted clears the error flag and reports a start. onReceivedError raises the
 * flag and reports a failed load at once, and onPageFinished then reports the flag, so a failed
 * load is reported as failed again when it finishes. loadPrevious and resetAppClub act on the
 * wrapped TouchWebView, not on the view passed to the callbacks.
 */
package com.velvevo.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velvevo.news.view.TouchWebView;

/**
 * Tells the page's fragment when a load starts and when it ends, with or without an error. The
 * activity is not used.
 */
public class NewsWebViewClient extends WebViewClient {

	public interface OnPageLoadedListener {
		void loadStarted();

		void onPageLoaded(boolean error);
	}

	private final String mUri;
	private final TouchWebView mWebView;
	private OnPageLoadedListener mListener;
	/**
	 * Set by onReceivedError and cleared only by the next onPageStarted.
	 */
	private boolean mError;

	public NewsWebViewClient(Activity activity, String uri, TouchWebView webView) {
		mUri = uri;
		mWebView = webView;
	}

	public void setOnPageLoadedListener(OnPageLoadedListener listener) {
		mListener = listener;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		mError = false;
		if (mListener != null) {
			mListener.loadStarted();
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (mListener != null) {
			mListener.onPageLoaded(mError);
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		mError = true;
		if (mListener != null) {
			mListener.onPageLoaded(true);
		}
	}

	/**
	 * Steps back in the page's history; false when there is nothing to go back to.
	 */
	public boolean loadPrevious() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return false;
	}

	/**
	 * Called when the page comes back into view: a page that has left the news item, for a link it
	 * followed, goes back to the item.
	 */
	public void resetAppClub() {
		// A null URL, as before anything has loaded, also differs from mUri and so loads it.
		if (!mUri.equals(mWebView.getUrl())) {
			mWebView.loadUrl(mUri);
		}
	}
}
