/*
 * Launch screen that picks the URL the WebView screen should open, checks that the server behind
 * it answers, and then hands off to MainActivity or SettingActivity. onCreate tries URL sources in
 * order: an "editpage" extra uses the saved "editpageURL", then an iplm: deep link rewritten to
 * http:, then the saved "webviewURL" once "myURL" exists; with no "myURL" it goes straight to
 * settings. The background GetContacts task fetches checkpage.html beside that URL, and only a
 * JSON reply whose "package" names this app leads to MainActivity, with the entry route stored as
 * "webView". Many steps are appended to a "debug_info" trace in the shared preferences.
 */
package com.dorvotor.iplm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {
    /**
     * Uses MainActivity's simple name, so this screen's log lines appear under that tag.
     */
    private String TAG = MainActivity.class.getSimpleName();

    private ProgressDialog pDialog;

    private String strWebViewURL;
    private String strCheckPage;

    /**
     * Next screen to start; assigned both on the background thread and inside UI-thread runnables.
     */
    private Intent intent;

    /**
     * Assigned inside SetSteps, so the first SetSteps call in onCreate must run before the
     * "editpageURL" lookup reads pref.
     */
    private SharedPreferences pref;
    String pre_debug_info;
    String debug_info;

    private void InitSteps()
    {
    }

    /**
     * Appends one "mm:ss-step-detail" entry to the comma-separated "debug_info" preference; at
     * 12:05, step "onCreate_s" with an empty detail appends ",12:05-onCreate_s-", and a fresh
     * trace begins with "no_data". It is synchronized because the UI thread and the AsyncTask both
     * call it, and an interleaved read-then-write would drop entries.
     */
    private synchronized void SetSteps(String step, String detail)
    {
        pref = getSharedPreferences("dorvotor_info", MODE_PRIVATE);
        SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
        debug_info = formatter.format(new Date());
        pre_debug_info = pref.getString("debug_info", "no_data");

        pref.edit().putString("debug_info", pre_debug_info + "," + debug_info + "-" + step + "-" + detail).apply();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        InitSteps();

        // Besides logging, this call initializes pref, which the try block below reads.
        SetSteps( "onCreate_s","");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        try{
            SetSteps( "getIntent_s","");
            Intent intent = getIntent();
            SetSteps( "getIntent_e","");
            // Reads the saved edit-page URL, falling back to a built-in default.
            strWebViewURL = pref.getString("editpageURL", "http://192.168.0.74/a/a.aspx?redir=Controls/EditItem.htm?itemtype=in_DayReport:mode=add");

            // A missing "editpage" extra is turned into a NullPointerException so control drops
            // into the catch chain, which tries the next URL source.
            if((intent.getStringExtra("editpage")) == null) throw new NullPointerException();
            Log.d("Tag a",strWebViewURL);
            pref.edit().putString("webviewURL", strWebViewURL).putString("webView", "scheme").apply();
        }catch (NullPointerException e){
            try {
                if (getIntent().getData().getHost() != null) {
                    strWebViewURL = getIntent().getData().toString().replaceFirst("^iplm:", "http:");
                }
            }catch (NullPointerException ex){
                try{
                    pref = getSharedPreferences("dorvotor_info", MODE_PRIVATE);
                    strWebViewURL = pref.getString("myURL","Null");
                    // No "myURL" means the app was never configured: the runnable finishes this
                    // screen and opens SettingActivity, leaving strWebViewURL as "Null".
                    if(pref.getString("myURL","Null").equals("Null")){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SetSteps( "runOnUiThread_s","");
                                Intent intent = new Intent(SplashActivity.this, SettingActivity.class);
                                SetSteps( "runOnUiThread_1","");
                                finish();
                                SetSteps( "runOnUiThread_2","");
                                startActivity(intent);
                                SetSteps( "runOnUiThread_3","");
                                SetSteps( "runOnUiThread_e","");
                            }
                        });
                    } else {
                        // Once configured, the working URL is "webviewURL", which both
                        // SettingActivity's save and the edit-page branch write.
                        strWebViewURL = pref.getString("webviewURL","Null");
                    }
                }catch (NullPointerException exc) {
                    strWebViewURL = pref.getString("webviewURL","Null");
                }
            }
        }
        finally {
            strCheckPage = strWebViewURL.split("a.aspx")[0] + "checkpage.html";
            Log.d("Tag",strWebViewURL);
            SetSteps( "GetContacts().execute()_s","");
            // runOnUiThread runs its Runnable immediately when called on the UI thread. When the
            // unconfigured branch has already called finish(), isFinishing() is true here and no
            // server check starts.
            if (!isFinishing()) new GetContacts().execute();
            SetSteps( "GetContacts().execute()_e","");
        }

        SetSteps( "onCreate_e","");
    }
    /**
     * Runs the server check off the UI thread and starts the next screen from there.
     */
    private class GetContacts extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            SetSteps( "doInBackground_s","");
            pref = getSharedPreferences("dorvotor_info", MODE_PRIVATE);
            HttpHandler sh = new HttpHandler();
            SetSteps( "makeServiceCall_s","");
            String jsonStr = sh.makeServiceCall(strCheckPage);
            SetSteps( "makeServiceCall_e","");
            Log.e(TAG, "Response from url: " + jsonStr);
            // A null reply is treated as an unreachable server and leads to settings with a
            // warning.
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // Only a reply whose "package" equals this app's package name counts as a
                    // valid server; any other value leads to settings. A reply without "package",
                    // or text that is not JSON, throws JSONException and also ends in settings.
                    if(jsonObj.getString("package").equals("com.dorvotor.iplm")){
                        intent = new Intent(SplashActivity.this, MainActivity.class);
                        try {//判斷是否由編輯頁進入
                            // Route priority: the "editpage" extra stores "notification",
                            // deep-link data stores "scheme", and neither stores "main"; the URL
                            // is saved with the route before MainActivity starts.
                            if ((getIntent().getStringExtra("editpage")) != null) {
                                SetSteps( "doInBackground_editpage_s","");
                                SetSteps( "doInBackground_editpage_1","");
                                pref.edit().putString("webviewURL", strWebViewURL).putString("webView", "notification").apply();
                                SetSteps( "doInBackground_editpage_2","");
                                SplashActivity.this.finish();
                                SetSteps( "doInBackground_editpage_3","");
                                startActivity(intent);
                                SetSteps( "doInBackground_editpage_4","");
                                SetSteps( "doInBackground_editpage_e","");
                                return null;
                            }
                            if (getIntent().getData() != null) {
                                SetSteps( "doInBackground_editpage_else_s","");
                                SetSteps( "doInBackground_editpage_else_1","");
                                pref.edit().putString("webviewURL", strWebViewURL).putString("webView", "scheme").apply();
                                SetSteps( "doInBackground_editpage_else_2","");
                                SplashActivity.this.finish();
                                SetSteps( "doInBackground_editpage_else_3","");
                                startActivity(intent);
                                SetSteps( "doInBackground_editpage_else_4","");
                                SetSteps( "doInBackground_editpage_else_e","");
                                return null;
                            }
                            // Reaching here means both sources are null; the throw sends control
                            // to the catch, which records the "main" route.
                            if ((getIntent().getStringExtra("editpage")) == null && (getIntent().getData()) == null) {
                                throw new NullPointerException();
                            }
                        }catch (NullPointerException e){
                            // After the catch, control falls through to start MainActivity below.
                            pref.edit().putString("webviewURL", strWebViewURL).putString("webView", "main").apply();
                        }
                        SetSteps( "doInBackground_last_exp_1","");
                        SplashActivity.this.finish();
                        SetSteps( "doInBackground_last_exp_2","");
                        startActivity(intent);
                        SetSteps( "doInBackground_last_exp_3","");
                    }else {
                        intent = new Intent(SplashActivity.this, SettingActivity.class);
                        SetSteps( "doInBackground_last_exp_else_1","");
                        SplashActivity.this.finish();
                        SetSteps( "doInBackground_last_exp_else_2","");
                        startActivity(intent);
                        SetSteps( "doInBackground_last_exp_else_3","");
                    }
                } catch (final JSONException e) {
                    Log.e(TAG, "Json parsing error: " + e.getMessage());
                    // A Toast must be shown on the UI thread, so the parse-error path posts a
                    // runnable that also switches to settings.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "Json parsing error: " + e.getMessage(),
                                    Toast.LENGTH_LONG)
                                    .show();
                            intent = new Intent(SplashActivity.this, SettingActivity.class);
                            SplashActivity.this.finish();
                            startActivity(intent);
                        }
                    });
                }
            } else {
                Log.e(TAG, "Couldn't get json from server.");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pref = getSharedPreferences("dorvotor_info", MODE_PRIVATE);
                        // Leaves a one-shot "Warning" that SettingActivity shows in red and then
                        // removes.
                        pref.edit().putString("Warning", getString(R.string.URL)).apply();

                        intent = new Intent(SplashActivity.this, SettingActivity.class);
                        SetSteps( "no_json_server_1","");
                        SplashActivity.this.finish();
                        SetSteps( "no_json_server_2","");
                        startActivity(intent);
                        SetSteps( "no_json_server_3","");
                    }
                });
            }
            // Also logged on paths that posted a runnable, so it can appear in the trace before
            // that runnable's own entries.
            SetSteps( "doInBackground_e","");
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }
}
