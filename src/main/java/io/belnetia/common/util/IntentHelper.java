/*
 * Checks for installed packages and runs the text-share flow: shareText starts the system chooser
 * with a broadcast callback, the system sends that broadcast to ChooserReceiver once an app is
 * picked, and the receiver turns it into an EventBus event for any subscriber.
 */
package io.belnetia.common.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import org.greenrobot.eventbus.EventBus;

import io.belnetia.event.ChooserSelectedEvent;

public class IntentHelper {

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks only for the basic package record; NameNotFoundException is how a
            // missing package shows.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isTargetAppInstalled(Context context) {
        return isPackageInstalled(context, SocialAppOpener.targetPackage);
    }

    /**
     * Opens the share chooser with the text; when the user picks an app, a {@link ChooserSelectedEvent} is posted.
     *
     * @return false when the chooser was started, true when no app can share the text
     */
    public static boolean shareText(Context context, String text) {
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text);
        // With no activity that accepts a plain-text send, the chooser would open empty, so the
        // caller is told instead.
        if (send.resolveActivity(context.getPackageManager()) == null) {
            return true;
        }
        Intent chooser;
        // The chooser with a result IntentSender exists from API 22; older systems get a chooser
        // without the pick callback, so no event is ever posted there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            PendingIntent selected = PendingIntent.getBroadcast(context, 0,
                    new Intent(context, ChooserReceiver.class), flags);
            chooser = Intent.createChooser(send, null, selected.getIntentSender());
        } else {
            chooser = Intent.createChooser(send, null);
        }
        // Starting an activity from a context that is not an activity needs a new task.
        if (!(context instanceof android.app.Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
        return false;
    }

    /** Told by the share chooser which app the user picked. */
    public static class ChooserReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            EventBus.getDefault().post(new ChooserSelectedEvent());
        }
    }
}
