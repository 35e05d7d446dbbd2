/*
 * Robolectric tests that drive the app's two Firebase services through the real SDK classes. They
 * feed in a push-message bundle or a stored token, then compare what the services logged under the
 * tag "Tag", line by line and in order. Each test can leave FirebaseApp instances registered, so
 * tearDown clears them before the next test initialises Firebase again.
 */
package com.dorvotor.iplm;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The two Firebase services, on the real SDK; the test plays Android and the push service. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseServicesTest {

    @After
    public void tearDown() {
        FirebaseApp.clearInstancesForTest();
    }

    /**
     * Collects the texts logged under "Tag" in the order they were written, so the assertions also
     * check the order of the log lines.
     */
    private static List<String> logged() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tag")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void pushMessageIsLogged() {
        Bundle push = new Bundle();
        push.putString("google.message_id", "0:1234");
        push.putString("collapse_key", "dayreport");
        push.putString("message_type", "gcm");
        push.putString("aaa", "bbb");
        // The bundle has no notification part, so the service logs "Notification: null". The
        // message id, collapse key and message type become RemoteMessage fields, which leaves aaa
        // as the only data entry.
        FireBaseMessageService service = Robolectric.buildService(FireBaseMessageService.class).create().get();
        service.onMessageReceived(new RemoteMessage(push));
        assertEquals(List.of("Notification: null", "CollapseKey: dayreport", "MessageID: 0:1234",
                "MessageType: gcm", "Data: {aaa=bbb}", "Data aaa: bbb"), logged());
    }

    @Test
    public void refreshedTokenIsLogged() throws Exception {
        // Creating the init provider initialises FirebaseApp from the app's resources before the
        // instance-ID service runs.
        Robolectric.buildContentProvider(FirebaseInitProvider.class).create();
        // the token as the push service leaves it in the SDK's store, for the app's sender id
        String sender = RuntimeEnvironment.getApplication().getString(R.string.gcm_defaultSenderId);
        String token = new JSONObject().put("token", "push-token-1").put("appVersion", "1")
                .put("timestamp", System.currentTimeMillis()).toString();
        // The key combines the app's sender id with fixed markers. onTokenRefresh is expected to
        // find this entry and log its token field, which is why the assertion looks for "Token:
        // push-token-1".
        RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
                .edit().putString("|T|" + sender + "|*", token).commit();
        Robolectric.buildService(FireBaseInstanceIDService.class).create().get().onTokenRefresh();
        assertEquals(List.of("Token: push-token-1"), logged());
    }
}
