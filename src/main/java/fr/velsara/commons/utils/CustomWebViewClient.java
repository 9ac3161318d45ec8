/*
 * WebViewClient that runs the default page-finished handling first, then tells one optional
 * listener that a page has finished loading.
 */
package fr.velsara.commons.utils;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CustomWebViewClient extends WebViewClient {

	public interface WebViewClientListener {
		void onPageFinished();
	}

	private WebViewClientListener listener;

	public CustomWebViewClient(Context context) {
	}

	public void setListener(WebViewClientListener listener) {
		this.listener = listener;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// With no listener set, a finished page gets only the default handling.
		if (listener != null) {
			listener.onPageFinished();
		}
	}
}
