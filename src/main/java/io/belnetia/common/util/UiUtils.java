/*
 * Helpers acting on an Activity's window and views. setScreenOrientation pairs each orientation
 * change with showSystemUi or hideSystemUi, so landscape goes full screen and portrait restores
 * the bars; the other helpers stand alone.
 */
package io.belnetia.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.StringDecoder;
import com.google.android.material.snackbar.Snackbar;

public class UiUtils {

    /**
     * Convert dp to px
     *
     * @param context the {@link Context}
     * @param dpValue the size in dp
     * @return the px value
     */
    public static int dpToPx(Context context, int dpValue) {
        // Adding 0.5 before the int cast rounds to nearest, e.g. 3dp at density 1.5 gives 4.5 +
        // 0.5 = 5 rather than 4.
        return (int) (TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue,
                        context.getResources().getDisplayMetrics()) + 0.5f);
    }

    public static void setScreenOrientation(Activity activity, int orientation) {
        if (activity != null) {
            // Only landscape and portrait touch the system bars; other values just set
            // orientation, and a null activity makes the call a no-op.
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                hideSystemUi(activity);
            } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                showSystemUi(activity);
            }
            activity.setRequestedOrientation(orientation);
        }
    }

    public static void showSystemUi(Activity activity) {
        final View decorView = activity.getWindow().getDecorView();
        if (decorView != null) {
            // Zero clears every flag hideSystemUi may have set, bringing the bars back.
            decorView.setSystemUiVisibility(0);
        }
    }

    public static void hideSystemUi(final Activity activity) {
        int flags;
        // The layout flags let content lay out as if the bars were hidden, so it does not jump
        // when they appear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            flags = View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // On API 19 and up the sticky immersive flags let a swipe reveal the bars only
                // briefly.
                flags |= View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
        } else {
            flags = View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        final View decorView = activity.getWindow().getDecorView();
        if (decorView != null) {
            decorView.setSystemUiVisibility(flags);
        }
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        final String serviceName = StringDecoder.decode(new byte[]{}, "");
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(serviceName);
        // Hiding needs the focused view's window token, so with nothing focused this does nothing.
        if (imm != null && imm.isActive()) {
            final View view = activity.getCurrentFocus();
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    public static void showSnackbar(Activity activity, int messageId) {
        final View view = activity.findViewById(android.R.id.content);
        // A missing content root is logged with a fresh exception for its stack trace instead of
        // throwing.
        if (view == null) {
            Log.e(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""),
                    new NullPointerException(StringDecoder.decode(new byte[]{}, "")));
        } else {
            Snackbar.make(view, messageId, Snackbar.LENGTH_SHORT).show();
        }
    }
}
