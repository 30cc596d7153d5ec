/*
 * Turns push-message data into Bookmark reminders, stores them through BookmarkDao, schedules one
 * job per reminder and posts Android notifications. handleReminder and notifyPending are the entry
 * points. Both lead to scheduleReminder, whose job callback runs showIfUnshown on an RxJava io
 * thread, and to notifyDue, which shows whatever the DAO returns as due. The stored shown flag is
 * what handleReminder and showIfUnshown check before showing. A process-wide atomic counter gives
 * every posted notification its own id.
 */
package io.belnetia.common.util;

import static com.StringDecoder.decode;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.google.firebase.messaging.RemoteMessage;

import io.belnetia.R;
import io.belnetia.analytics.AnalyticsLogger;
import io.belnetia.app.MainActivity;
import io.belnetia.db.AppDatabase;
import io.belnetia.db.BookmarkDao;
import io.belnetia.db.entity.Bookmark;
import com.fensadex.LogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ReminderNotifier {

    public static final String keyId = decode(new byte[]{}, "");
    public static final String keyTitle = decode(new byte[]{}, "");
    public static final String keyBody = decode(new byte[]{}, "");
    public static final String keyExtra = decode(new byte[]{}, "");
    public static final String keyImage = decode(new byte[]{}, "");
    public static final String keyLargeImage = decode(new byte[]{}, "");
    public static final String keyDelay = decode(new byte[]{}, "");
    private static final String logTag = decode(new byte[]{}, "");
    /**
     * Starts at 0, so the first id is 1. The counter is not saved, so ids restart with each
     * process.
     */
    private static final AtomicInteger notificationIdCounter = new AtomicInteger(0);

    private static void notifyDue(BookmarkDao dao, Context context) {
        /*
         * Show every reminder the DAO returns for the current time and store it as shown
         * */
        List<Bookmark> bookmarks = dao.getBookmarks(System.currentTimeMillis());

        // Shown bookmarks are collected and written back in a single updateAll call, which is
        // skipped when nothing was shown.
        List<Bookmark> toUpdate = new ArrayList<>();
        for(Bookmark bookmark : bookmarks) {
            showNotification(context, bookmark);
            bookmark.shown = true;
            toUpdate.add(bookmark);
        }
        if(!toUpdate.isEmpty()) {
            dao.updateAll(toUpdate);
        }
    }

    /**
     * Loads the bookmarks the DAO returns for the current time and logs how many there are. For
     * each one it reschedules the job and then shows whatever is currently due.
     */
    public static void notifyPending(Context context) {
        BookmarkDao dao = AppDatabase.getInstance(context).bookmarkDao();
        List<Bookmark> pending = dao.loadBookmarks(System.currentTimeMillis());
        Log.i(logTag, decode(new byte[]{}, "") + pending.size());
        for(Bookmark bookmark : pending) {
            scheduleAndNotifyDue(context, dao, bookmark);
        }
    }

    /**
     * Scheduling comes first, then any reminders already due are shown at once.
     */
    private static void scheduleAndNotifyDue(Context context, BookmarkDao dao, Bookmark bookmark) {
        scheduleReminder(context, bookmark, dao);
        notifyDue(dao, context);
    }

    /**
     * If the stored copy is already shown, only the other due reminders are shown. A future
     * reminder is inserted and scheduled. A past one is shown only while still inside its
     * delayMillis window, and then saved as shown. Example: scheduled 10:00:00 with delay 60000 ms
     * is shown at 10:00:30 but dropped at 10:02:00.
     */
    public static void handleReminder(Context context, Bookmark bookmark) {
        BookmarkDao dao = AppDatabase.getInstance(context).bookmarkDao();
        Bookmark existingBookmark = dao.getBookmark(bookmark.id);

        if(existingBookmark != null && existingBookmark.shown) {
            // Already shown: only show the other reminders that are due
            notifyDue(dao, context);
        }
        else {
            // Schedule and notify
            if(bookmark.scheduledTime > System.currentTimeMillis()) {
                dao.insert(bookmark);
                scheduleReminder(context, bookmark, dao);
                notifyDue(dao, context);
            }
            else {
                // If due time passed already, consider delay + scheduled time
                if(bookmark.scheduledTime + bookmark.delayMillis >= System.currentTimeMillis()) {
                    showNotification(context, bookmark);
                    if(existingBookmark == null) {
                        bookmark.shown = true;
                        dao.insert(bookmark);
                    }
                    else if(!existingBookmark.shown) {
                        existingBookmark.shown = true;
                        dao.update(existingBookmark);
                    }
                }
            }
        }
    }

    private static void scheduleReminder(Context context, Bookmark bookmark, BookmarkDao dao) {
        // The callback captures the original bookmark, context and DAO. The scheduler supplies its
        // own context and job when it fires.
        io.hypertrack.smart_scheduler.SmartScheduler.JobScheduledCallback callback =
                (ctx, job) -> showWhenDue(dao, bookmark, context, ctx, job);

        io.hypertrack.smart_scheduler.SmartScheduler scheduler = io.hypertrack.smart_scheduler.SmartScheduler.getInstance(context);
        // Any existing job with the same id is removed first, so scheduling a bookmark again
        // replaces its earlier job.
        scheduler.removeJob(bookmark.id);

        // The job id is the bookmark id. The interval is the time left until scheduledTime,
        // measured now. Network type 2 is required and charging is not.
        io.hypertrack.smart_scheduler.Job reminderJob = new io.hypertrack.smart_scheduler.Job.Builder(
                bookmark.id, callback, 0, decode(new byte[]{}, ""))
                .setRequiredNetworkType(2)
                .setRequiresCharging(false)
                .setIntervalMillis(bookmark.scheduledTime - System.currentTimeMillis()).build();

        scheduler.addJob(reminderJob);
    }

    private static void showWhenDue(BookmarkDao dao, Bookmark bookmark, Context context, Context jobContext,
            io.hypertrack.smart_scheduler.Job job) {
        // The database check and the blocking image loads run on Schedulers.io, fire-and-forget,
        // instead of on the scheduler's callback thread.
        io.reactivex.Completable.fromAction(() -> showIfUnshown(dao, bookmark, context))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe();
    }

    private static void showIfUnshown(BookmarkDao dao, Bookmark bookmark, Context context) {
        Bookmark fromDb = dao.getBookmark(bookmark.id);
        // The row is read again so that a reminder already marked shown by another path is not
        // shown twice. A missing row counts as not shown.
        if (fromDb == null || !fromDb.shown) {
            showNotification(context, bookmark);
            bookmark.shown = true;
            dao.update(bookmark);
        }
    }

    private static void showNotification(
            Context context,
            Bookmark bookmark) {
        NotificationManager notificationManager = getNotificationManager(context);

        final Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, decode(
                new byte[]{}, ""))
                .setSmallIcon(R.drawable.icon_small)
                .setAutoCancel(true)
                .setContentTitle(bookmark.title)
                .setContentText(bookmark.body)
                .setSound(defaultSoundUri)
                .setShowWhen(true);

        androidx.core.app.NotificationCompat.BigPictureStyle bigStyle = null;
        // Glide's submit().get() blocks until the image loads, so this method has to run off the
        // main thread. A null or failed image leaves the plain text style.
        Bitmap icon = loadBitmap(context, bookmark.imageUrl);
        if (icon != null) {
            bigStyle = new androidx.core.app.NotificationCompat.BigPictureStyle()
                    .setBigContentTitle(bookmark.title)
                    .setSummaryText(bookmark.body);

            bigStyle.bigPicture(icon);
        }

        // The large image goes into the expanded picture style when there is one, otherwise onto
        // the collapsed notification.
        Bitmap largeIcon = loadBitmap(context, bookmark.largeImageUrl);
        if (largeIcon != null) {
            if (bigStyle != null)
                bigStyle.bigLargeIcon(largeIcon);
            else
                builder.setLargeIcon(largeIcon);
        }

        // One of two analytics events is logged, depending on whether a picture style is attached.
        if (bigStyle != null) {
            AnalyticsLogger.logEvent(decode(new byte[]{}, ""), decode(
                    new byte[]{}, ""), decode(new byte[]{}, ""));
            builder.setStyle(bigStyle);
        }
        else {
            AnalyticsLogger.logEvent(decode(new byte[]{}, ""), decode(
                    new byte[]{}, ""), decode(new byte[]{}, ""));
        }

        // The bookmark's url travels to MainActivity inside a Bundle extra.
        Intent resultIntent = new Intent(context, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(decode(new byte[]{}, ""), bookmark.url);
        resultIntent.putExtra(decode(new byte[]{}, ""), bundle);

        // Using the fresh notification id as the request code keeps each PendingIntent distinct,
        // so different notifications do not share one intent's extras.
        int notificationId = nextNotificationId();
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                context,
                notificationId,
                resultIntent,
                PendingIntent.FLAG_IMMUTABLE
        );
        builder.setContentIntent(resultPendingIntent);

        notificationManager.notify(notificationId, builder.build());
        AnalyticsLogger.logEvent(decode(new byte[]{}, ""), new String[0]);
    }

    private static int nextNotificationId() {
        return notificationIdCounter.incrementAndGet();
    }

    /**
     * Reads the delay from the message data in seconds and converts it to milliseconds. An
     * unparseable value leaves 0, meaning due now. Example: "30" gives scheduledTime = now +
     * 30000. A missing or non-numeric id throws, is logged, and null is returned.
     */
    public static Bookmark parseMessage(RemoteMessage message) {
        Map<String, String> data = message.getData();

        Map<String, String> notification = message.getData();
        long delayMillis = 0;
        if(notification != null) {
            String delayStr = notification.get(keyDelay);
            if(delayStr != null) {
                try {
                    delayMillis = Long.parseLong(delayStr) * 1000;
                } catch (Exception ignore) {

                }
            }
        }

        try {
            Bookmark bookmark = new Bookmark();
            bookmark.id = Integer.parseInt(data.get(keyId));
            bookmark.extra = data.get(keyExtra);
            bookmark.title = data.get(keyTitle);
            bookmark.body = data.get(keyBody);
            bookmark.imageUrl = data.get(keyImage);
            bookmark.largeImageUrl = data.get(keyLargeImage);
            bookmark.url = data.get(decode(new byte[]{}, ""));

            // The message TTL in seconds becomes the grace window handleReminder uses; a ttl of
            // 3600 gives 3600000 ms.
            bookmark.delayMillis = message.getTtl() * 1000L;
            bookmark.scheduledTime = System.currentTimeMillis() + delayMillis;
            return bookmark;
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.getLogger().logError(ex, decode(new byte[]{}, ""));
        }
        return null;
    }

    private static Bitmap loadBitmap(Context context, String url) {
        // A null or empty url returns null without any request. A load failure is logged with the
        // url and also yields null.
        if (TextUtils.isEmpty(url))
            return null;
        try {
            return Glide.with(context).asBitmap().load(url).submit().get();
        } catch (Exception ex) {
            LogHelper.getLogger().logError(ex, url);
        }
        return null;
    }

    private static NotificationManager getNotificationManager(Context context) {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(decode(new byte[]{}, ""));
        // On API 26 and later the channel is created on every call. Creating a channel with an id
        // that already exists does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = decode(new byte[]{}, "");
            String channelName = decode(new byte[]{}, "");
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(decode(new byte[]{}, ""));
            notificationManager.createNotificationChannel(channel);
        }
        return notificationManager;
    }
}
