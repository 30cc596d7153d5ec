/*
 * Sets up app-wide services and keeps the base context in a static field. attachBaseContext stores
 * that context before onCreate runs. initServices runs only in the main process, while the
 * user-agent token request runs in every process. initServices sets up proxy and JNI on Lollipop
 * and later, then remote config, database, logging, downloads, ad blocking and an ImageView value
 * consumer. Last, it schedules a topic subscription and a pending-reminder check on the IO
 * scheduler.
 */
package io.belnetia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.multidex.MultiDexApplication;

import cn.uc.android.lib.valuebinding.binder.BinderRegistry;
import cn.uc.android.lib.valuebinding.binder.ValueBinding;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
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

import com.StringDecoder;
import com.fensadex.LogHelper;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MainApplication extends MultiDexApplication {
    /**
     * Holds the base context, not the Application object; it is null until attachBaseContext runs.
     */
    private static Context appContext;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        appContext = base;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        cn.uc.android.library.easyipc.util.ProcessUtils.runInMainProcess(this, () -> initServices());

        UserAgentUtils.requestToken(this);
    }

    private void initServices() {
        // On devices below API 21, JNIHelper and ProxyManager are never initialized here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JNIHelper.init(getApplicationContext());

            ProxyManager.getInstance().init(this);
            ProxyManager.getInstance().setStopWhenOverLimit(true);
        }

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build();
        com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().setConfigSettings(configSettings);
        // Defaults from XML answer getString until a fetched config is activated.
        com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().setDefaults(R.xml.remote_config_defaults);

        DatabaseHelper.init(this);

        LogHelper.setLogger(new AnalyticsLogger(this));

        FusionDownloadService.start(this);
        DownloadManager.init(this);
        // Progress updates are reported at 500 ms intervals.
        DownloadManager.getDownloader().setProgressInterval(500);

        SocialLinks.syncIcons(this);

        AdBlockManager.getInstance().loadBlockList(this);

        // The fully qualified name is needed because the other DownloadManager is imported under
        // the same simple name.
        io.belnetia.analytics.DownloadManager.init(this);

        // Every ImageView bound through value binding gets its consumer from createImageLoader.
        BinderRegistry.getInstance().registerConsumerFactory(ImageView.class, (BinderRegistry.ConsumerFactory<ImageView, Object>) view -> {
            return createImageLoader(view);
        });

        // subscribeCountryTopic runs at once on an IO thread. The 3-second delay applies after it
        // finishes, so notifyPending runs about 3 seconds later.
        Completable.fromAction(() -> initEarlyStartupTasks())
                .subscribeOn(Schedulers.io()).delay(3L, TimeUnit.SECONDS).observeOn(Schedulers.io())
                .subscribe(() -> initLateStartupTasks());
    }

    private static ValueBinding.ValueConsumer createImageLoader(ImageView view) {
        return value -> {
            loadImage(view, value);
        };
    }

    private static void loadImage(ImageView view, Object value) {
        // A String is loaded by Glide with a default placeholder, while a Bitmap or Drawable is
        // set directly. Any other value, including null, leaves the view unchanged.
        if (value instanceof String) {
            Glide.with(view)
                    .load(value)
                    .apply(RequestOptions.placeholderOf(R.drawable.img_default_bg))
                    .into(view);
        } else if (value instanceof Bitmap) {
            view.setImageBitmap((Bitmap) value);
        } else if (value instanceof Drawable) {
            view.setImageDrawable((Drawable) value);
        }
    }

    private void initEarlyStartupTasks() {
        subscribeCountryTopic();
    }

    private void initLateStartupTasks() {
        ReminderNotifier.notifyPending(this);
    }

    private void subscribeCountryTopic() {
        StringDecoder.decode(new byte[]{}, "");
        // The topic is a fixed prefix plus the default locale's country code. A locale with
        // country "IN" subscribes to prefix + "IN", and an empty country falls back to a fixed
        // value.
        String country = Locale.getDefault().getCountry();
        if (TextUtils.isEmpty(country)) {
            country = StringDecoder.decode(new byte[]{}, "");
        }
        FirebaseMessaging.getInstance().subscribeToTopic(StringDecoder.decode(new byte[]{}, "") + country)
                .addOnCompleteListener(task -> onTopicSubscribed(task));
    }

    private static void onTopicSubscribed(Task<Void> task) {
        // Success and failure log separate events, both tagged with the locale's current country.
        if (task.isSuccessful()) {
            AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""),
                    StringDecoder.decode(new byte[]{}, ""),
                    StringDecoder.decode(new byte[]{}, ""),
                    StringDecoder.decode(new byte[]{}, ""),
                    Locale.getDefault().getCountry());
        } else {
            AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""),
                    StringDecoder.decode(new byte[]{}, ""),
                    StringDecoder.decode(new byte[]{}, ""),
                    StringDecoder.decode(new byte[]{}, ""),
                    Locale.getDefault().getCountry());
        }
    }

    /**
     * Returns null if called before attachBaseContext.
     */
    public static Context getAppContext() {
        return appContext;
    }
}
