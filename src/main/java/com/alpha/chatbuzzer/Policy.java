/*
 * Shows a fixed web page in a WebView that is built in code and used as the whole screen, with
 * JavaScript enabled. A load error shows its description as a short toast.
 */
package com.alpha.chatbuzzer;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class Policy extends Activity {
	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		final Activity activity = this;

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view,
					int errorCode, String description,
					String failingUrl) {
				Toast.makeText(activity, description,
						Toast.LENGTH_SHORT)
						.show();
			}
		});

		webView.loadUrl("http://policy-host.example/privacy.html");
		// The WebView itself becomes the content view, so no layout resource is used.
		setContentView(webView);
	}
}
