/*
 * Opens links with a fixed target app when possible. openInApp prefixes its argument with
 * urlPrefix and starts a view-style intent; openLink picks a path by the link's leading text.
 * startIntent restricts the intent to the target package only when IntentHelper reports it
 * installed, while openViaBrowser does nothing unless the app is installed. Every path returns
 * true only when startActivity did not throw.
 */
package io.belnetia.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public final class SocialAppOpener {

    public static final String targetPackage = com.StringDecoder.decode(new byte[]{}, "");
    public static final String urlPrefix = com.StringDecoder.decode(new byte[]{}, "");

    public static final String fallbackScheme =
            com.StringDecoder.decode(new byte[]{}, "");

    /**
     * Returns the result of the single startIntent attempt; false means no activity could be
     * started.
     */
    public static boolean openInApp(Context ctx, String target) {
        if (tryOpenPackage(ctx, targetPackage, target))
            return true;

        return false;
    }

    private static boolean tryOpenPackage(Context ctx, String pkg, String url) {
        // The target is appended to the prefix as given, with no encoding.
        String finalLink = urlPrefix + url;
        return startIntent(ctx, pkg, finalLink);
    }

    private static boolean startIntent(Context ctx, String pkg, String url) {
        boolean ok = false;

        try {
            Intent intent = new Intent(com.StringDecoder.decode(new byte[]{}, ""));
            intent.setData(android.net.Uri.parse(url));

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // When the package is absent the intent stays unrestricted, so any app handling the
            // URI may open it.
            if (IntentHelper.isPackageInstalled(ctx, pkg)) {
                intent.setPackage(pkg);
            }
            // Any exception, such as no matching activity, is swallowed and reported only as a
            // false return.
            ctx.startActivity(intent);
            ok = true;

        }
        catch (Exception e) {
        }

        return ok;
    }

    private static boolean openViaBrowser(Context ctx, String url) {
        boolean ok = false;

        try {
            // Unlike startIntent, nothing is started when the app is missing, and the method
            // returns false.
            if(IntentHelper.isTargetAppInstalled(ctx)) {
                Intent intent = new Intent(com.StringDecoder.decode(new byte[]{}, ""));
                intent.setData(Uri.parse(url));

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setPackage(targetPackage);
                ctx.startActivity(intent);
                ok = true;
            }
        }
        catch (Exception e) {
        }

        return ok;
    }

    public static boolean openLink(Context ctx, String url) {
        boolean ok = false;

        // Null or empty input returns false without starting anything.
        if (TextUtils.isEmpty(url)) {
            return ok;
        }
        // The trimmed copy is used only for the prefix tests; the original, untrimmed url is what
        // gets opened.
        String tmp = url.trim();

        // The first matching prefix wins; a link matching neither returns false.
        if (tmp.startsWith(com.StringDecoder.decode(new byte[]{}, ""))) {
            return openViaBrowser(ctx, url);
        }
        if (tmp.startsWith(com.StringDecoder.decode(new byte[]{}, ""))) {
            return startIntent(ctx, targetPackage, url);
        }

        return ok;

    }
}
