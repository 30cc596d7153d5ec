/*
 * Main-process service that serves RecordCleaner calls by clearing ResultCache. When an intent
 * with extras arrives, it opens the app's launcher activity with those extras.
 */
package io.belnetia.app;

import android.content.Intent;

import cn.uc.android.library.easyipc.RemoteService;

import io.belnetia.common.util.ResultCache;

/**
 * The main process's side of the IPC with the download service: serves {@link RecordCleaner}, and takes the
 * tap on the download notification to the launcher activity.
 */
public class MainProcessService extends RemoteService implements RecordCleaner {

    @Override
    public void purgeOldRecords() {
        // the videos found on pages visited earlier: their stream links may have expired
        ResultCache.clear();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without extras, starts nothing.
        if (intent != null && intent.getExtras() != null) {
            // the notification's extras are the launcher activity's "show downloads" action
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // NEW_TASK is needed to start an activity from a service context. SINGLE_TOP hands the
            // intent to an instance already at the top, through onNewIntent, instead of creating
            // another.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(launch.putExtras(intent.getExtras()));
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }
}
