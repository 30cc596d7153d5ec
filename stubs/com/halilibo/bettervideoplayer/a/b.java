package com.halilibo.bettervideoplayer.a;

import android.app.Activity;

/**
 * Stand-in for the orientation helper of the video player library (see BetterVideoPlayer): the one call the
 * app makes sets the host activity's requested screen orientation.
 */
public class b {
    public static void a(Activity activity, int orientation) {
        activity.setRequestedOrientation(orientation);
    }
}
