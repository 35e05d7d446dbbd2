/*
 * Shows the page stored under webviewURL in a JavaScript-enabled WebView. When the top-level page
 * itself returns an HTTP error, it records the status in the same preferences and hands control
 * back to SettingActivity, which displays it.
 */
package com.dorvotor.iplm;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 以WebView顯示公司網站
 */
public class MainActivity extends Activity {
    private static final String sharePreferenceName = "dorvotor_info";
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Final so the anonymous client below can write to it; SettingActivity reads the same
        // preference file to show the stored error.
        final SharedPreferences pref = getSharedPreferences(sharePreferenceName, MODE_PRIVATE);
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                //網頁本身錯誤時記下，並回到設定頁顯示
                if (request.isForMainFrame()) {
                    pref.edit().putString("ReceivedHttpError",
                            errorResponse.getStatusCode() + " " + errorResponse.getReasonPhrase()).apply();
                    Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                    // Finishing before starting removes the failing page from the back stack, so
                    // Back from settings does not return to it.
                    MainActivity.this.finish();
                    startActivity(intent);
                }
            }
        });
        // The client is installed before loading, so errors from this first load already reach it.
        webView.loadUrl(pref.getString("webviewURL", ""));
    }
}
