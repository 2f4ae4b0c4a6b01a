package jp.co.privonia.gnadsdk;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * The internal browser: shows the page of the "URL" extra.
 */
public class GNAdWebActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // The page comes only from the intent's "URL" extra; nothing else sets up this WebView.
        webView.loadUrl(getIntent().getStringExtra("URL"));
    }
}
