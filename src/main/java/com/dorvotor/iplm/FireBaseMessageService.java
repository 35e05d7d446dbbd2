/*
 * Receives incoming Firebase Cloud Messaging messages and only writes their fields to the debug
 * log: the notification payload, collapse key, message ID, message type, the full data map and the
 * data value under key "aaa".
 */
package com.dorvotor.iplm;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * 接受推播訊息
 */


public class FireBaseMessageService extends FirebaseMessagingService{

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d("Tag","Notification: "+remoteMessage.getNotification());
        Log.d("Tag","CollapseKey: "+remoteMessage.getCollapseKey());
        Log.d("Tag","MessageID: "+remoteMessage.getMessageId());
        Log.d("Tag","MessageType: "+remoteMessage.getMessageType());
        Log.d("Tag","Data: "+remoteMessage.getData());
        // getData() is a map, so a message without an "aaa" entry logs null here instead of
        // throwing.
        Log.d("Tag","Data aaa: "+remoteMessage.getData().get("aaa"));
    }



}
