package com.unity3d.player;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives Firebase Cloud Messaging messages and queues each notification's body for
 * AndroidImpl.GetNotificationsAndClear.
 */
public class MessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null)
            AndroidImpl._Notifications.add(notification.getBody());
    }
}
