/*
 * Logs the new registration token, fetched from FirebaseInstanceId, under the tag "Tag" each time
 * Firebase reports a token refresh; nothing here stores or sends it.
 */
package com.dorvotor.iplm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * 推播相關Token
 */


public class FireBaseInstanceIDService extends FirebaseInstanceIdService{

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        String refreshToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("Tag","Token: "+refreshToken);
    }
}
