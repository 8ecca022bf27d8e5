/*
 * Robolectric shadow for WebView in which one flag, set by zoom, decides both getScale (2 or 1)
 * and canZoomOut, so a test can put a page into either zoom state.
 */
package com.velvevo.activity;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the WebView engine's zoom, which Robolectric's WebView lacks: zoom(true) is a page pinched
 * in, zoom(false) one back at its smallest scale.
 */
@Implements(WebView.class)
public class ZoomingWebView extends ShadowWebView {
	private boolean mZoomed;

	public void zoom(boolean zoomed) {
		mZoomed = zoomed;
	}

	@Implementation
	protected float getScale() {
		return mZoomed ? 2f : 1f;
	}

	@Implementation
	protected int getContentHeight() {
		// Fixed, whatever the scale.
		return 1000;
	}

	@Implementation
	protected boolean canZoomOut() {
		return mZoomed;
	}
}
