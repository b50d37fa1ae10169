/*
 * Shows pages that are fetched through ConnectToHttpsUrlTask instead of letting the WebView
 * navigate by itself. The intent's URI and its alias extra start the first task, and each link the
 * user clicks is routed through a new task with the same alias. loadPage displays a given URL and,
 * when the finishOnReady extra was "yes", also finishes the activity.
 */
package hu.lanroro.microseqr;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebActivity extends Activity {
	private static final Logger LOGGER = LoggerFactory.getLogger(WebActivity.class);
	
	private boolean finishOnReady = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		
		String uri = getIntent().getDataString();
		LOGGER.info("URI: {}", uri);
		// Only the exact string "yes" enables this; a missing extra leaves it false.
		finishOnReady = "yes".equals(getIntent().getStringExtra("finishOnReady"));

		WebView webView = (WebView)findViewById(R.id.webView);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setWebViewClient(new WebViewClient(){
			
			@Override
			public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
				LOGGER.warn("WebView error, code:" + errorCode + " desc: " + description + " URL:" + failingUrl);
			}
			
			@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
				savePage(url, getAlias());
	            // Returning true stops the WebView from loading the URL itself; the task handles
	            // it instead.
	            return true;
	         }});
		savePage(uri, getAlias());
	}

	private String getAlias() {
		return getIntent().getStringExtra("alias");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	private void savePage(String uri, String alias) {
		ConnectToHttpsUrlTask connectTask = new ConnectToHttpsUrlTask(this, uri, alias);
		connectTask.execute((String[])null);
	}
	
	/**
	 * finish() does not return early here, so the URL is still handed to the WebView.
	 */
	public void loadPage(final String uri) {
		if (finishOnReady) {
			finish();
		}
		WebView webView = (WebView)findViewById(R.id.webView);
		webView.loadUrl(uri);
	}
}
