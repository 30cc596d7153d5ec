/*
 * Handles incoming Firebase Cloud Messaging messages. Each non-null message is logged as an
 * analytics event, then parsed by ReminderNotifier into a Bookmark. A parsed bookmark is passed
 * back to ReminderNotifier to raise the reminder; messages that parse to null stop after the log.
 */
package io.belnetia.app;

import com.StringDecoder;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.belnetia.analytics.AnalyticsLogger;
import io.belnetia.common.util.ReminderNotifier;
import io.belnetia.db.entity.Bookmark;

public class FCMService extends FirebaseMessagingService {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (message == null) {
            return;
        }
        AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""));
        Bookmark bookmark = ReminderNotifier.parseMessage(message);
        if (bookmark == null) {
            return;
        }
        ReminderNotifier.handleReminder(this, bookmark);
    }
}
