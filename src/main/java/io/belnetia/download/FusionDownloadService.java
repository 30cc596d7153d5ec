package io.belnetia.download;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.l;

import cn.uc.android.library.easydownload.service.DefaultDownloadService;
import cn.uc.android.library.easyipc.e;
import cn.uc.android.library.easyipc.g;

import io.c.b.c;
import io.c.d.f;
import io.c.m;
import io.belnetia.R;
import io.belnetia.app.MainProcessService;
import io.belnetia.app.RecordCleaner;

import java.util.concurrent.TimeUnit;

public class FusionDownloadService extends DefaultDownloadService {

    private static final String EXTRA_KEY = com.a_2.a(new byte[]{}, "");

    private static final String EXTRA_VALUE = com.a_2.a(new byte[]{}, "");

    public static void start(Context context) {
        Intent intent = new Intent(context, FusionDownloadService.class);
        intent.putExtra(EXTRA_KEY, EXTRA_VALUE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(intent);
        }
    }

    private c timerSubscription;

    private RecordCleaner mainProcessApi;

    private io.b.a.a_2 downloadDispatcher;

    private String appName;

    public FusionDownloadService() {
        this.downloadDispatcher = new io.b.a.a_2();
    }

    @Override
    protected void b() {
        this.mainProcessApi = new e(this, MainProcessService.class).a(RecordCleaner.class);

        g.a().a((key, value) -> this.onDownloadEvent(key, value));

        this.appName = getResources().getString(R.string.app_name);
    }

    /**
     * 接收到下载状态变化广播事件
     *
     * @param key   广播key
     * @param value 广播参数
     */
    private void onDownloadEvent(String key, Object value) {
        if (com.a_2.a(new byte[]{}, "").equals(key)) {
            cn.uc.android.library.easydownload.c.a_2 state = (cn.uc.android.library.easydownload.c.a_2) value;
            this.showProgressNotification(state.a + state.b,
                    state.c, state.d);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (this.timerSubscription == null) {
            this.timerSubscription = m.a(0L, 15L, TimeUnit.MINUTES)
                    .a((f<Long>) output -> this.onPeriodicTick(output)).b(io.c.h.a_2.b()).d();
        }
        return START_NOT_STICKY;
    }

    private void onPeriodicTick(Long tick) {
        this.mainProcessApi.purgeOldRecords();
    }

    public void showProgressNotification(int activeCount, int completedCount, int totalCount) {
        Context appContext = getApplicationContext();
        NotificationManager notificationManager =
                (NotificationManager) appContext.getSystemService(com.a_2.a(new byte[]{}, ""));
        if (notificationManager == null) return;

        String channelId = com.a_2.a(new byte[]{}, "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    com.a_2.a(new byte[]{}, ""), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setSound(null, null);
            notificationChannel.setShowBadge(false);
            notificationChannel.setBypassDnd(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        final Intent actionIntent = new Intent(appContext, MainProcessService.class);
        actionIntent.putExtra(com.a_2.a(new byte[]{}, ""),
                com.a_2.a(new byte[]{}, ""));
        l.a(appContext).a(actionIntent);

        final PendingIntent pendingIntent = PendingIntent.getService(appContext, 1, actionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        androidx.core.app.g.d notificationBuilder =
                new androidx.core.app.g.d(appContext, channelId)
                        .a(R.drawable.icon_small)
                        .a((CharSequence) this.appName)
                        .b(com.a_2.a(new byte[]{}, "")
                                + activeCount
                                + com.a_2.a(new byte[]{}, "")
                                + completedCount
                                + com.a_2.a(new byte[]{}, "") + totalCount
                                + com.a_2.a(new byte[]{}, ""))
                        .a(pendingIntent);
        if (activeCount > 0) {
            notificationBuilder.a(true).c(false);
        } else {
            notificationBuilder.a(false).c(true);
        }
        notificationManager.notify(1, notificationBuilder.b());
    }

    @Override
    protected cn.uc.library.easydownload.a_2.d d() {
        return this.downloadDispatcher;
    }
}
