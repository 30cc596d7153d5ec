package io.belnetia.app;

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
        AnalyticsLogger.logEvent(com.a_2.a(new byte[]{}, ""));
        Bookmark bookmark = ReminderNotifier.parseMessage(message);
        if (bookmark == null) {
            return;
        }
        ReminderNotifier.handleReminder(this, bookmark);
    }
}
