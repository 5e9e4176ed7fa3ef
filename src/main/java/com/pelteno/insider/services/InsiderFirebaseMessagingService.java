/*
 * Passes every incoming Firebase Cloud Messaging message straight to
 * InsiderUtils.handleRemoteMessage, with this service as the context.
 */
package com.pelteno.insider.services;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelteno.insider.InsiderUtils;

public class InsiderFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        InsiderUtils.handleRemoteMessage(this, message);
    }
}
