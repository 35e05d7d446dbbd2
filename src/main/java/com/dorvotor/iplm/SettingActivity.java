/*
 * Settings screen where the user types or scans a server URL, picks a barcode-scanner mode and
 * saves both to the "dorvotor_info" SharedPreferences before restarting SplashActivity. onCreate
 * wires the layout views, builds a floating QR ImageButton in code, and shows the "Warning" and
 * "ReceivedHttpError" messages found in the same preferences, clearing each after display. A tap
 * on the QR button starts either the embedded ZXing IntentIntegrator or the external SCAN intent,
 * and onActivityResult copies the scanned text into the URL field. Saving stores the URL under
 * "webviewURL" and "myURL" together with routing values and the scanner mode.
 */
package com.dorvotor.iplm;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;

public class SettingActivity extends Activity  {
    private String message = "";
    private String contents = "";
    /**
     * Copies message's value at construction time, the empty string; later changes to message do
     * not update it.
     */
    private String subMessage = message;
    /**
     * Spinner index chosen by the user and persisted as "zxingPosition" by saveURL; 0 selects the
     * embedded IntentIntegrator, any other value the external SCAN intent.
     */
    private int zxingPosition;
    private RelativeLayout settingRelativeLayout;
    private ImageView btnQR;
    private ImageView btnOK;
    private ImageView btnClean;
    private EditText edURL;
    private TextView txtMsg;
    private TextView tvNetStat;
    private TextView tvVersion;
    private Spinner swZxing;
    /**
     * Same preference file name that SplashActivity opens, so both screens share the URL, routing
     * and warning keys.
     */
    private static final String sharePreferenceName = "dorvotor_info";

    /**
     * Screen size in pixels, taken from the most recent setQRBtnPosition call.
     */
    private int n_width;
    private int n_height;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        //取得SharedPreferences內容
        SharedPreferences pref = getSharedPreferences(sharePreferenceName, MODE_PRIVATE);
        edURL = findViewById(R.id.edURL);
        // Tapping the URL field makes the floating QR button visible. The listener reads btnQR,
        // which is created further down in onCreate, but clicks cannot arrive before onCreate
        // returns, so it is set by then.
        edURL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btnQR.equals(View.GONE)) {
                    btnQR.setVisibility(View.GONE);
                } else {
                    btnQR.setVisibility(View.VISIBLE);
                }
            }
        });
        //讀取url並set string
        loadURL();
        this.settingRelativeLayout = findViewById(R.id.settingRelativelayout);
        // The QR button is built in code rather than in the layout, sized 200x200 pixels, and
        // added to settingRelativeLayout at the end of this setup.
        btnQR = new ImageButton(this);
        RelativeLayout.LayoutParams btnQRparam = new RelativeLayout.LayoutParams(200, 200);
        btnQR.setLayoutParams(btnQRparam);
        BitmapFactory.Options option = new BitmapFactory.Options();
        // A sample size of 4 decodes the icon at a quarter of its width and height, which is one
        // sixteenth of the pixels.
        option.inSampleSize = 4;
        Bitmap bmp = BitmapFactory.decodeResource(SettingActivity.this.getResources(), R.drawable.qricon, option);
        btnQR.setImageBitmap(bmp);
        btnQR.setBackgroundColor(Color.TRANSPARENT);
        // Places the button at 75% of the screen width; for example, a 1080-pixel-wide screen puts
        // its left edge at x = 810.
        setQRBtnPosition();
        // Starts hidden and appears only after the URL field is tapped.
        btnQR.setVisibility(View.GONE);
        btnQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnQR.setVisibility(View.GONE);
                //先收起鍵盤
                if(swZxing.getSelectedItemPosition()==0) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edURL.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                    IntentIntegrator integrator = new IntentIntegrator(SettingActivity.this);
                    integrator.initiateScan();
                }
                else{
                    Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                    try{
                        startActivityForResult(intent, 0);
                    }
                    catch (ActivityNotFoundException e){
                        // When no installed app handles the SCAN action, the status line asks the
                        // user to install a scanner instead of letting the activity crash.
                        tvNetStat.setText(getString(R.string.zxingInstallInfo));
                    }
                }
            }
        });
        settingRelativeLayout.addView(btnQR);

        btnOK = findViewById(R.id.btnOK);
        // OK hands off to saveURL, which validates the text, persists it and restarts
        // SplashActivity.
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //儲存url、重新啟動webView
                saveURL();
            }
        });
        btnClean = findViewById(R.id.btnClean);
        btnClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves settings without saving anything: finishes this screen and opens
                // MainActivity.
                Intent intent = new Intent(SettingActivity.this, MainActivity.class);
                SettingActivity.this.finish();
                startActivity(intent);
            }
        });
        tvNetStat = findViewById(R.id.tvNetStat);
        // "Warning" is a one-shot message that SplashActivity leaves when its server check gets no
        // reply. It is shown in red once and removed in both branches so it does not reappear.
        if (pref.getString("Warning", "NULL") == "NULL") {
            tvNetStat.setText("");
            pref.edit().remove("Warning").apply();
        }
        else{
            tvNetStat.setText(pref.getString("Warning", "NULL"));
            tvNetStat.setTextColor(Color.RED);
            pref.edit().remove("Warning").apply();
        }
        settingRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnQR.setVisibility(View.GONE);
                //click畫面時收起鍵盤
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edURL.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
            }
        });
        PackageInfo pkgInfo = null;
        try {
            // Reads this app's own package info so its versionName can be shown below.
            pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        tvVersion = findViewById(R.id.tvVersion);
        tvVersion.setText("" + pkgInfo.versionName);
        swZxing = findViewById(R.id.zxingSpinner);
        // Restores the scanner mode saved by saveURL, defaulting to position 0, the embedded
        // scanner.
        swZxing.setSelection(pref.getInt("zxingPosition", 0));
        swZxing.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Kept only in memory here; it is persisted when OK saves.
                zxingPosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Joins the warning text with the stored HTTP error: warning "X" and error "404" give
        // "X:404". When both are empty the result is just ":", which is blanked.
        String chkMessage = tvNetStat.getText() + ":" + pref.getString("ReceivedHttpError", "");
        if (chkMessage.equals(":")){
            chkMessage ="";
        }
        txtMsg = findViewById(R.id.txtMsg);
        txtMsg.setText(chkMessage);
        // Clears the stored HTTP error so it is shown only once.
        pref.edit().putString("ReceivedHttpError", "").apply();
    }




    /**
     * 秀出掃描到的url
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Accepts results from both scanner paths, IntentIntegrator's request code and the code 0
        // used for the external SCAN intent.
        if (requestCode == IntentIntegrator.REQUEST_CODE || requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // "SCAN_RESULT" and "SCAN_RESULT_FORMAT" are the extras the ZXing scanner returns.
                contents = intent.getStringExtra("SCAN_RESULT");
                String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
                message = contents;
                // Both branches end with subMessage equal to the scanned text, so a code of any
                // format lands in the URL field; the non-QR branch clears the field first.
                if (format.equals("QR_CODE")) {
                    subMessage = message;
                } else {
                    if (edURL.getText() != null) {
                        edURL.setText("");
                    }
                    subMessage = message;
                }
                edURL.setText(subMessage);
            }
        }
    }

    /**
     * 依據手機橫式直式放置qr btn
     */
    private void setQRBtnPosition() {
        // getSize reports the size for the current orientation, so calling this again after a
        // rotation moves the button to 75% of the new width; y stays 10 pixels from the top.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        n_width = size.x;
        n_height = size.y;
        btnQR.setX(n_width * 0.75F);
        btnQR.setY(10.0F);
    }

    /**
     * 直式、橫式重繪留存的控制項
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Android calls this only when the activity handles configuration changes itself instead
        // of being recreated; either orientation recomputes the button position.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setQRBtnPosition();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setQRBtnPosition();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Dialog handler that closes this screen on the positive button; any other button leaves it
     * open.
     */
    DialogInterface.OnClickListener quitlistener=new DialogInterface.OnClickListener(){
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 讀取url並set string
     */
    private void loadURL(){
        SharedPreferences pref = getSharedPreferences(sharePreferenceName,MODE_PRIVATE);
        // When no URL has been saved, getString returns the "No URL" default and the field is left
        // as it is.
        String url = pref.getString("myURL","No URL");
        if(url != "No URL"){
            edURL.setText(url);
        }
    }
    /**
     * 儲存url
     */
    private void saveURL(){
        SharedPreferences pref = getSharedPreferences(sharePreferenceName,MODE_PRIVATE);
        // Blank or whitespace-only input is rejected with a toast, while accepted input is saved
        // untrimmed.
        if(edURL.getText().toString().trim().equals("")){
            Toast.makeText(SettingActivity.this, "請輸入網址", Toast.LENGTH_SHORT).show();
        }else{
            // Stores the URL both as the WebView target ("webviewURL") and as the remembered
            // setting ("myURL"), sets the route "main" with destination "login", and saves the
            // scanner mode. apply writes to disk asynchronously, but the new values are visible in
            // memory at once.
            pref.edit().putString("webviewURL", edURL.getText().toString())
                    .putString("myURL", edURL.getText().toString()).putString("webView", "main").putString("dest", "login")
                    .putInt("zxingPosition", zxingPosition).apply();
            // Restarting SplashActivity re-runs the server check against the newly saved URL.
            Intent intent = new Intent(SettingActivity.this, SplashActivity.class);
            SettingActivity.this.finish();
            startActivity(intent);
        }
    }

    /**
     * 網路是否接通分類
     */
    public boolean isInternetAvailable(Context context) {
        // Returns true when the active network is connected or connecting, and false when there is
        // no active network.
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return(info!=null && info.isConnectedOrConnecting());
    }
}
