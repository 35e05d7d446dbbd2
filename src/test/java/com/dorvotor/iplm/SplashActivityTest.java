/*
 * Robolectric tests of SplashActivity's start-up routing against a small HTTP server on a free
 * loopback port. The server records each request path and answers every request with the current
 * answer string. Each test seeds dorvotor_info as needed and starts the activity from a launcher,
 * deep-link or notification intent. It waits for the background check, then asserts which single
 * activity opens and what is left in preferences. SettingActivity opens when nothing is saved or
 * the check fails; MainActivity opens when the server's JSON names this app's package.
 */
package com.dorvotor.iplm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Every start of SplashActivity against a company server played on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Paths the server was asked for, in order; a passed check asks only for /a/checkpage.html.
     */
    private final List<String> asked = new ArrayList<>();
    /**
     * The default reply names this app's package, which passes the check; tests overwrite it to
     * make the check fail.
     */
    private String answer = "{\"package\":\"com.dorvotor.iplm\"}";
    private HttpServer server;
    private String base;
    private Application app;
    private SharedPreferences pref;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "127.0.0.1:" + server.getAddress().getPort() + "/a/";
        app = RuntimeEnvironment.getApplication();
        pref = app.getSharedPreferences("dorvotor_info", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Starts SplashActivity as Android would, waits for its check and returns the screen it opens. */
    private String start(Intent intent) throws Exception {
        Robolectric.buildActivity(SplashActivity.class, intent).setup();
        CountDownLatch checked = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this marker runs only after the
        // check queued during setup has finished its background work.
        AsyncTask.SERIAL_EXECUTOR.execute(checked::countDown);
        assertTrue(checked.await(10, TimeUnit.SECONDS));
        // Runs the check's result on the UI thread, which is where the next activity is started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        // A second started activity would mean the splash opened two screens, so exactly one must
        // be queued.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        return next == null ? null : next.getComponent().getClassName();
    }

    private Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private void saveURL() {
        // myURL and webviewURL get the same page in the server's /a/ directory.
        String url = "http://" + base + "a.aspx?redir=home";
        pref.edit().putString("myURL", url).putString("webviewURL", url).apply();
    }

    @Test
    public void noSavedUrlOpensSettings() throws Exception {
        assertEquals(SettingActivity.class.getName(), start(launcher()));
    }

    @Test
    public void savedUrlCheckedOpensWebView() throws Exception {
        saveURL();
        assertEquals(MainActivity.class.getName(), start(launcher()));
        assertEquals(List.of("/a/checkpage.html"), asked);
        assertEquals("main", pref.getString("webView", null));
    }

    @Test
    public void failedCheckOpensSettingsOrWarns() throws Exception {
        saveURL();
        // JSON that names another package fails the check.
        answer = "{\"package\":\"com.other.app\"}";
        assertEquals(SettingActivity.class.getName(), start(launcher()));

        answer = "<html>not json</html>";
        assertEquals(SettingActivity.class.getName(), start(launcher()));
        // An unparseable body shows a "Json parsing error: " toast and still falls back to
        // settings.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Json parsing error: "));

        // With the server stopped the request fails, so the URL warning is stored as Warning, and
        // SettingActivity shows it in red in tvNetStat.
        server.stop(0);
        assertEquals(SettingActivity.class.getName(), start(launcher()));
        String warning = app.getString(R.string.URL);
        assertEquals(warning, pref.getString("Warning", null));
        TextView tvNetStat = Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.tvNetStat);
        assertEquals(warning, tvNetStat.getText().toString());
        assertEquals(Color.RED, tvNetStat.getCurrentTextColor());
    }

    @Test
    public void deepLinkCheckedOpensWebView() throws Exception {
        // The iplm scheme is replaced by http in webviewURL, with host, path and query kept, and
        // webView is set to "scheme".
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("iplm://" + base + "a.aspx?id=iplm"));
        assertEquals(MainActivity.class.getName(), start(view));
        assertEquals(List.of("/a/checkpage.html"), asked);
        assertEquals("http://" + base + "a.aspx?id=iplm", pref.getString("webviewURL", null));
        assertEquals("scheme", pref.getString("webView", null));
    }

    @Test
    public void notificationTapOpensDayReport() throws Exception {
        // When the intent carries the editpage extra, the splash must load this saved page
        // unchanged, including the colons in its redir value, and set webView to "notification".
        String page = "http://" + base + "a.aspx?redir=Controls/EditItem.htm?itemtype=in_DayReport:mode=add";
        pref.edit().putString("editpageURL", page).apply();
        assertEquals(MainActivity.class.getName(), start(launcher().putExtra("editpage", "1")));
        assertEquals(List.of("/a/checkpage.html"), asked);
        assertEquals(page, pref.getString("webviewURL", null));
        assertEquals("notification", pref.getString("webView", null));
    }
}
