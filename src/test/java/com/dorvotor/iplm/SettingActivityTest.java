/*
 * Robolectric tests of SettingActivity. Each test starts from a saved myURL in dorvotor_info and a
 * fully set-up activity. They cover the initial screen, saving a URL, which fills several
 * preference keys and restarts SplashActivity, and the QR button that is built in code and shown
 * or hidden by taps. They also cover scanning a URL either through IntentIntegrator or through a
 * direct scanner-app intent, chosen by zxingSpinner, and the button's placement after rotation.
 * Helpers simulate whether the scanner app is installed and what it answers.
 */
package com.dorvotor.iplm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen: save the URL, scan it from a QR code. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Seeded as myURL before each start; the screen must show it in edURL.
     */
    private static final String SAVED = "http://127.0.0.1:1/a/a.aspx";
    /**
     * The action that both scan paths send; the tests register a fake scanner activity for it.
     */
    private static final String SCAN = "com.google.zxing.client.android.SCAN";
    private SharedPreferences pref;
    /**
     * Kept so that tests can push configuration changes through the same activity.
     */
    private ActivityController<SettingActivity> controller;
    private SettingActivity setting;
    private EditText edURL;

    @Before
    public void setUp() {
        pref = RuntimeEnvironment.getApplication().getSharedPreferences("dorvotor_info", Context.MODE_PRIVATE);
        pref.edit().putString("myURL", SAVED).apply();
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        setting = controller.get();
        edURL = setting.findViewById(R.id.edURL);
    }

    /** SettingActivity builds the QR button in code and adds it last to the screen. */
    private View btnQR() {
        ViewGroup screen = setting.findViewById(R.id.settingRelativelayout);
        // Adding another view after the QR button in SettingActivity would make every QR test pick
        // the wrong view.
        return screen.getChildAt(screen.getChildCount() - 1);
    }

    private String text(int id) {
        return ((TextView) setting.findViewById(id)).getText().toString();
    }

    /** Taps the QR button with the scanner app installed or not, and returns the scan that went out. */
    private IntentForResult scan(boolean installed) {
        // Registers an activity for the SCAN action with CATEGORY_DEFAULT, which implicit
        // startActivity resolution requires; without it the scanner counts as not installed.
        if (installed) {
            ComponentName scanner = new ComponentName("com.google.zxing.client.android", "CaptureActivity");
            IntentFilter filter = new IntentFilter(SCAN);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(setting.getPackageManager()).addActivityIfNotPresent(scanner);
            shadowOf(setting.getPackageManager()).addIntentFilterForActivity(scanner, filter);
        }
        btnQR().performClick();
        // Null when the click started nothing, for example because no scanner is installed.
        return shadowOf(setting).getNextStartedActivityForResult();
    }

    /** Plays the scanner app's answer. */
    private void scanAnswers(Intent scan, String format) {
        shadowOf(setting).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "http://scanned/" + format).putExtra("SCAN_RESULT_FORMAT", format));
        assertEquals("http://scanned/" + format, edURL.getText().toString());
    }

    @Test
    public void showsSavedStateAndCancelOpensWebView() {
        assertEquals(SAVED, edURL.getText().toString());
        assertEquals("1.0", text(R.id.tvVersion));
        assertEquals("", text(R.id.tvNetStat));
        assertEquals("", text(R.id.txtMsg));
        // btnClean acts as cancel and leaves the settings screen for MainActivity.
        setting.findViewById(R.id.btnClean).performClick();
        assertTrue(setting.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void saveKeepsUrlAndRestartsSplash() {
        // A URL of only spaces counts as empty: a toast asks for a URL, and the screen stays with
        // nothing started.
        edURL.setText("  ");
        setting.findViewById(R.id.btnOK).performClick();
        assertEquals("請輸入網址", ShadowToast.getTextOfLatestToast());
        assertFalse(setting.isFinishing());
        assertNull(shadowOf(setting).getNextStartedActivity());

        ((Spinner) setting.findViewById(R.id.zxingSpinner)).setSelection(1);
        // The spinner's selection listener runs from the main looper, so the looper is drained
        // before saving for position 1 to take effect.
        shadowOf(Looper.getMainLooper()).idle();
        edURL.setText("http://127.0.0.1:2/a/a.aspx");
        setting.findViewById(R.id.btnOK).performClick();
        // One save writes the same text to myURL and webviewURL, sets webView to "main" and dest
        // to "login", and stores the spinner position.
        assertEquals("http://127.0.0.1:2/a/a.aspx", pref.getString("myURL", null));
        assertEquals("http://127.0.0.1:2/a/a.aspx", pref.getString("webviewURL", null));
        assertEquals("main", pref.getString("webView", null));
        assertEquals("login", pref.getString("dest", null));
        assertEquals(1, pref.getInt("zxingPosition", -1));
        assertTrue(setting.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void qrButtonShowsOnUrlTapAndHidesOnScreenTap() {
        // The button starts hidden but already holds a bitmap image.
        assertEquals(View.GONE, btnQR().getVisibility());
        assertNotNull(((BitmapDrawable) ((ImageView) btnQR()).getDrawable()).getBitmap());
        edURL.performClick();
        assertEquals(View.VISIBLE, btnQR().getVisibility());
        setting.findViewById(R.id.settingRelativelayout).performClick();
        assertEquals(View.GONE, btnQR().getVisibility());
    }

    @Test
    public void scanThroughIntentIntegrator() {
        // At the default spinner position the scan goes through IntentIntegrator. With no scanner
        // installed nothing is started and a dialog appears instead. Once a scanner is installed,
        // the scan goes out with IntentIntegrator.REQUEST_CODE.
        assertNull(scan(false));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        IntentForResult scan = scan(true);
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        assertEquals(SCAN, scan.intent.getAction());
        scanAnswers(scan.intent, "QR_CODE");
    }

    @Test
    public void scanThroughScannerApp() {
        ((Spinner) setting.findViewById(R.id.zxingSpinner)).setSelection(1);
        // Makes startActivity fail for intents that no registered activity handles, so the direct
        // path sees the scanner as missing and shows zxingInstallInfo in tvNetStat.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertNull(scan(false));
        assertEquals(setting.getString(R.string.zxingInstallInfo), text(R.id.tvNetStat));
        IntentForResult scan = scan(true);
        // The direct path uses request code 0, which differs from IntentIntegrator's code.
        assertEquals(0, scan.requestCode);
        assertEquals(SCAN, scan.intent.getAction());
        scanAnswers(scan.intent, "EAN_13");
    }

    @Test
    public void qrButtonPlacedAgainWhenTurned() {
        // Robolectric recreates an activity unless it handles the change itself, so each turn must
        // keep the same instance. Each turn must also move the button's left edge to three
        // quarters of the display width, for example x = 360 on a 480-pixel-wide screen.
        for (String turn : new String[]{"+land", "+port"}) {
            RuntimeEnvironment.setQualifiers(turn);
            controller.configurationChange();
            assertEquals(setting, controller.get());
            Point size = new Point();
            setting.getWindowManager().getDefaultDisplay().getSize(size);
            assertEquals(size.x * 0.75F, btnQR().getX(), 0.01F);
        }
    }
}
