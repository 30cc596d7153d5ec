/*
 * Runs the download engine as a service, keeps a notification with the task counts, and asks the
 * main process to purge old records every 15 minutes. onStarted sets up three things: an IPC proxy
 * to the main process, a local listener that turns task-manager state events into notification
 * updates, and an RxJava interval on the io scheduler. onDestroy disposes that interval. The
 * fetcher factory built in the constructor reaches the engine through createDownloadPolicy.
 */
package io.belnetia.download;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import cn.uc.android.library.easydownload.service.DefaultDownloadService;
import cn.uc.android.library.easydownload.state.TaskManagerState;
import cn.uc.android.library.easyipc.LocalMessageDispatcher;
import cn.uc.android.library.easyipc.RemoteConnector;
import cn.uc.library.easydownload.DownloadTask;
import cn.uc.library.easydownload.fetch.DefaultFetcherFactory;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.belnetia.R;
import io.belnetia.app.MainProcessService;
import io.belnetia.app.RecordCleaner;

import java.util.concurrent.TimeUnit;

public class FusionDownloadService extends DefaultDownloadService {

    private static final String EXTRA_KEY = com.StringDecoder.decode(new byte[]{}, "");

    private static final String EXTRA_VALUE = com.StringDecoder.decode(new byte[]{}, "");

    /**
     * On Android O and above this method does nothing, so the extra pair reaches the service only
     * on older releases.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, FusionDownloadService.class);
        intent.putExtra(EXTRA_KEY, EXTRA_VALUE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(intent);
        }
    }

    /**
     * Null means no timer is running; this lets onStarted avoid subscribing twice and lets
     * onDestroy reset it.
     */
    private Disposable timerSubscription;

    /**
     * Created in onStarted before the interval starts, so the first tick already has a proxy to
     * call.
     */
    private RecordCleaner mainProcessApi;

    private DefaultFetcherFactory fetcherFactory;

    private String appName;

    public FusionDownloadService() {
        this.fetcherFactory = new DefaultFetcherFactory();
    }

    @Override
    protected void onStarted() {
        this.mainProcessApi = new RemoteConnector(this, MainProcessService.class).createProxy(RecordCleaner.class);

        // Events dispatched within this process go to onDownloadEvent, which reacts to one key
        // only.
        LocalMessageDispatcher.getInstance().setLocalListener((key, value) -> this.onDownloadEvent(key, value));

        this.appName = getResources().getString(R.string.app_name);
        // bound only from Android O on (start() starts nothing there): the periodic call starts here
        if (this.timerSubscription == null) {
            // An initial delay of 0 runs a purge at once, then every 15 minutes on an io thread.
            this.timerSubscription = Observable.interval(0L, 15L, TimeUnit.MINUTES)
                    .doOnNext(tick -> this.onPeriodicTick(tick)).subscribeOn(Schedulers.io()).subscribe();
        }
    }

    /**
     * 接收到下载状态变化广播事件
     *
     * @param key   广播key
     * @param value 广播参数
     */
    private void onDownloadEvent(String key, Object value) {
        // Only the task-manager state key is handled. The active count merges pending and running
        // tasks; for example, 2 pending, 1 running and 4 completed out of 7 give the values 3, 4
        // and 7.
        if (com.StringDecoder.decode(new byte[]{}, "").equals(key)) {
            TaskManagerState state = (TaskManagerState) value;
            this.showProgressNotification(state.pendingTaskCount + state.runningTaskCount,
                    state.completedTaskCount, state.totalTaskCount);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The start intent is ignored, and the system will not recreate the service after killing
        // it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.timerSubscription != null) {
            this.timerSubscription.dispose();
            this.timerSubscription = null;
        }
    }

    private void onPeriodicTick(Long tick) {
        this.mainProcessApi.purgeOldRecords();
    }

    /**
     * Called on each state event; it rebuilds notification id 1 so the latest counts replace the
     * earlier text.
     */
    public void showProgressNotification(int activeCount, int completedCount, int totalCount) {
        Context appContext = getApplicationContext();
        NotificationManager notificationManager =
                (NotificationManager) appContext.getSystemService(com.StringDecoder.decode(new byte[]{}, ""));
        if (notificationManager == null) return;

        String channelId = com.StringDecoder.decode(new byte[]{}, "");
        // Channels exist only from Android O; creating one again with the same id on later calls
        // does not add a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    com.StringDecoder.decode(new byte[]{}, ""), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setSound(null, null);
            notificationChannel.setShowBadge(false);
            notificationChannel.setBypassDnd(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        final Intent actionIntent = new Intent(appContext, MainProcessService.class);
        actionIntent.putExtra(com.StringDecoder.decode(new byte[]{}, ""),
                com.StringDecoder.decode(new byte[]{}, ""));
        TaskStackBuilder.create(appContext).addNextIntent(actionIntent);

        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras, so a tap sends actionIntent to MainProcessService.
        final PendingIntent pendingIntent = PendingIntent.getService(appContext, 1, actionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(appContext, channelId)
                        .setSmallIcon(R.drawable.icon_small)
                        .setContentTitle(this.appName)
                        .setContentText(com.StringDecoder.decode(new byte[]{}, "")
                                + activeCount
                                + com.StringDecoder.decode(new byte[]{}, "")
                                + completedCount
                                + com.StringDecoder.decode(new byte[]{}, "") + totalCount
                                + com.StringDecoder.decode(new byte[]{}, ""))
                        .setContentIntent(pendingIntent);
        // While any task is pending or running, the notification cannot be swiped away; at zero it
        // becomes dismissible and clears when tapped.
        if (activeCount > 0) {
            notificationBuilder.setOngoing(true).setAutoCancel(false);
        } else {
            notificationBuilder.setOngoing(false).setAutoCancel(true);
        }
        notificationManager.notify(1, notificationBuilder.build());
    }

    /**
     * Returns the single factory built in the constructor, so the engine gets the same instance on
     * every call.
     */
    @Override
    protected DownloadTask.FetcherFactory createDownloadPolicy() {
        return this.fetcherFactory;
    }
}
