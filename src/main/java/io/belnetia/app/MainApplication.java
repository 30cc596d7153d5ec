package io.belnetia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.f.b;

import cn.uc.android.lib.valuebinding.binder.BinderRegistry;
import cn.uc.android.lib.valuebinding.binder.ValueBinding;

import com.bumptech.glide.Glide;
import com.bumptech.glide.f.g;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import io.belnetia.R;
import io.belnetia.analytics.AnalyticsLogger;
import io.belnetia.common.util.AdBlockManager;
import io.belnetia.common.util.ProxyManager;
import io.belnetia.common.util.ReminderNotifier;
import io.belnetia.common.util.SocialLinks;
import io.belnetia.common.util.UserAgentUtils;
import io.belnetia.db.DatabaseHelper;
import io.belnetia.download.DownloadManager;
import io.belnetia.download.FusionDownloadService;
import io.belnetia.jni.JNIHelper;

import com.fensadex.LogHelper;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MainApplication extends b {
    private static Context appContext;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        appContext = base;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        cn.uc.android.library.easyipc.util.ProcessHelper.runInMainProcess(this, () -> initServices());

        UserAgentUtils.requestToken(this);
    }

    private void initServices() {
        if (Build.VERSION.SDK_INT >= 21) {
            JNIHelper.init(getApplicationContext());

            ProxyManager.getInstance().init(this);
            ProxyManager.getInstance().setStopWhenOverLimit(true);
        }

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build();
        com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().setConfigSettings(configSettings);
        com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().setDefaults(R.xml.remote_config_defaults);

        DatabaseHelper.init(this);

        LogHelper.setLogger(new AnalyticsLogger(this));

        FusionDownloadService.start(this);
        DownloadManager.init(this);
        DownloadManager.getDownloader().setMaxRunning(500);

        SocialLinks.syncIcons(this);

        AdBlockManager.getInstance().loadBlockList(this);

        io.belnetia.analytics.DownloadManager.init(this);

        BinderRegistry.getInstance().registerConsumerFactory(ImageView.class, (BinderRegistry.ConsumerFactory<ImageView, Object>) view -> {
            return createImageLoader(view);
        });

        io.c.b_2.a(() -> scheduleDelayedInit())
                .b(io.c.h.a_2.b()).a(3L, TimeUnit.SECONDS).a(io.c.h.a_2.b())
                .c(() -> initLateStartupTasks());
    }

    private static ValueBinding.ValueConsumer createImageLoader(ImageView view) {
        return value -> {
            loadImage(view, value);
        };
    }

    private static void loadImage(ImageView view, Object value) {
        if (value instanceof String) {
            Glide.with(view)
                    .load(value)
                    .apply(g.a(R.drawable.img_default_bg))
                    .into(view);
        } else if (value instanceof Bitmap) {
            view.setImageBitmap((Bitmap) value);
        } else if (value instanceof Drawable) {
            view.setImageDrawable((Drawable) value);
        }
    }

    private void scheduleDelayedInit() {
        subscribeCountryTopic();
    }

    private void initLateStartupTasks() {
        ReminderNotifier.notifyPending(this);
    }

    private void subscribeCountryTopic() {
        com.a_2.a(new byte[]{}, "");
        String country = Locale.getDefault().getCountry();
        if (TextUtils.isEmpty(country)) {
            country = com.a_2.a(new byte[]{}, "");
        }
        FirebaseMessaging.getInstance().a(com.a_2.a(new byte[]{}, "") + country)
                .addOnCompleteListener(task -> onTopicSubscribed(task));
    }

    private static void onTopicSubscribed(Task<Void> task) {
        if (task.b()) {
            AnalyticsLogger.logEvent(com.a_2.a(new byte[]{}, ""),
                    com.a_2.a(new byte[]{}, ""),
                    com.a_2.a(new byte[]{}, ""),
                    com.a_2.a(new byte[]{}, ""),
                    Locale.getDefault().getCountry());
        } else {
            AnalyticsLogger.logEvent(com.a_2.a(new byte[]{}, ""),
                    com.a_2.a(new byte[]{}, ""),
                    com.a_2.a(new byte[]{}, ""),
                    com.a_2.a(new byte[]{}, ""),
                    Locale.getDefault().getCountry());
        }
    }

    public static Context getAppContext() {
        return appContext;
    }
}
