/*
 * Robolectric test of MainActivity. It saves a URL in dorvotor_info, starts the activity and
 * checks that the WebView loaded that URL with JavaScript on. It then feeds fake HTTP errors
 * straight into the installed WebViewClient. A sub-frame error must change nothing. A main-frame
 * error must store "404 Not Found", finish the activity and start SettingActivity, whose txtMsg
 * then shows the stored error.
 */
package com.dorvotor.iplm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The web view: shows webviewURL, keeps the page's HTTP error for the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The shadow WebView only records the URL it is given, so this loopback address is never
     * contacted.
     */
    private static final String URL = "http://127.0.0.1:1/a/a.aspx?redir=home";

    /** The WebView engine's answer for a request in the main frame or in a sub-frame. */
    private static void httpError(ShadowWebView web, WebView view, boolean mainFrame) {
        // WebResourceRequest is an interface, so a dynamic proxy answers isForMainFrame with the
        // given flag and null for everything else; MainActivity asks only isForMainFrame.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
                WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : null);
        // Calls the client directly, as the engine would; status 404 with reason "Not Found" makes
        // the stored text "404 Not Found".
        web.getWebViewClient().onReceivedHttpError(view, request,
                new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", Collections.emptyMap(), null));
    }

    @Test
    public void showsSavedPageAndKeepsItsHttpError() {
        SharedPreferences pref = RuntimeEnvironment.getApplication()
                .getSharedPreferences("dorvotor_info", Context.MODE_PRIVATE);
        pref.edit().putString("webviewURL", URL).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView view = main.findViewById(R.id.webView);
        ShadowWebView web = shadowOf(view);
        assertEquals(URL, web.getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());

        httpError(web, view, false);
        // A sub-frame error stores nothing and starts no screen.
        assertNull(pref.getString("ReceivedHttpError", null));
        assertNull(shadowOf(main).getNextStartedActivity());

        httpError(web, view, true);
        assertEquals("404 Not Found", pref.getString("ReceivedHttpError", null));
        assertTrue(main.isFinishing());
        assertEquals(SettingActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        TextView txtMsg = Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.txtMsg);
        // SettingActivity shows the stored error after a colon, so "404 Not Found" appears as
        // ":404 Not Found".
        assertEquals(":404 Not Found", txtMsg.getText().toString());
    }
}
