package io.belnetia.common.util;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.StringDecoder;

import io.belnetia.R;

import java.io.Closeable;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Utility classes that have a little difference are here.
 */
public class MiscUtils {
    private static final Pattern COMPILED_PATTERN = Pattern
            .compile(StringDecoder.decode(new byte[]{}, ""),
                    // ignore case
                    Pattern.CASE_INSENSITIVE);

    public static String formatUnit(long downloadLength, long unit, String unitDesc) {
        if (downloadLength > unit) {
            return String.format(Locale.getDefault(), StringDecoder.decode(new byte[]{}, "") + unitDesc,
                    (double) (downloadLength * 10 / unit / 10.0f));
        }

        return null;
    }

    /**
     * Get the friendly human-readable size.
     *
     * @param downloadLength the download file length (in bytes)
     * @return the friendly string text
     */
    public static String formatFileSize(long downloadLength) {
        String fileSize = formatUnit(downloadLength, 1024 * 1024 * 1024, StringDecoder.decode(new byte[]{}, ""));
        if (fileSize == null) {
            fileSize = formatUnit(downloadLength, 1024 * 1024, StringDecoder.decode(new byte[]{}, ""));
        }
        if (fileSize == null) {
            fileSize = formatUnit(downloadLength, 1024, StringDecoder.decode(new byte[]{}, ""));
        }
        if (fileSize == null) {
            fileSize = StringDecoder.decode(new byte[]{}, "");
        }
        return fileSize;
    }

    /**
     * Quietly close the object who implements {@link Closeable} interface.
     *
     * @param closeable the closeable object
     */
    public static void closeQuietly(final Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Show the confirm dialog.
     *
     * @param context         the {@link Context}
     * @param title           the dialog title
     * @param message         the dialog message
     * @param positiveListener the positive click listener
     * @param negativeListener the negative click listener
     */
    public static void showConfirmDialog(Context context,
                                         String title,
                                         String message,
                                         DialogInterface.OnClickListener positiveListener,
                                         DialogInterface.OnClickListener negativeListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(StringDecoder.decode(new byte[]{}, ""), positiveListener);
        if (negativeListener != null) {
            builder.setNegativeButton(StringDecoder.decode(new byte[]{}, ""), negativeListener);
        }
        builder.create().show();
    }

    public static void showSpeedUpDialog(Context context,
                                         DialogInterface.OnClickListener positiveListener,
                                         DialogInterface.OnClickListener negativeListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.ic_speedup)
                .setTitle(R.string.app_name)
                .setMessage(R.string.share_to_speed_up_download)
                .setPositiveButton(R.string.ok, positiveListener)
                .setNegativeButton(R.string.cancel, negativeListener)
                .setCancelable(true)
                .create()
                .show();
    }
}
