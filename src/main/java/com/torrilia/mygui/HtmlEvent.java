/*
 * Pairs a WebView with an integer event code, both held in final fields.
 */
package com.torrilia.mygui;

import android.webkit.WebView;

public class HtmlEvent {

	public final int 	miEvent;
	public final WebView mWebView;

	public HtmlEvent(final WebView webView, final int iEvent) {
		super();
		miEvent = iEvent;
		mWebView = webView;
	}
}
