/*
 * Routes a URL to whatever should handle it. handleUrl first tries handleSpecialUrl, which handles
 * mailto links, one prefixed intent scheme and file URLs. If that declines, it falls back to
 * openExternalApp, which parses the URL as an Android intent and launches a matching activity.
 * When nothing resolves, openExternalApp tries an intent built from the package name. Both methods
 * return true when they consumed the URL.
 */
package io.belnetia.common.util;

import static com.StringDecoder.decode;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.MailTo;
import android.net.Uri;
import android.webkit.URLUtil;

import com.file.manager.activities.FileManagerActivity;

import io.belnetia.R;

import java.io.File;
import java.net.URISyntaxException;
import java.util.List;
import java.util.regex.Pattern;

public class UrlOpener {
    public static final String fileUrlPrefix = decode(new byte[]{}, "");
    private static final Pattern intentUrlPattern = Pattern.compile(decode(new byte[]{}, ""));

    public static boolean handleUrl(Activity activity, String url) {
        // Short-circuit evaluation means openExternalApp runs only when handleSpecialUrl returned
        // false.
        return handleSpecialUrl(activity, url) || openExternalApp(activity, url);
    }

    public static boolean handleSpecialUrl(Activity activity, String url) {
        if(MailTo.isMailTo(url)) {
            MailTo mailTo = MailTo.parse(url);
            activity.startActivity(createEmailIntent(
                    mailTo.getTo(),
                    mailTo.getSubject(),
                    mailTo.getBody(),
                    mailTo.getCc()
                    ));
            return true;
        }

        // The URL is parsed with URI_INTENT_SCHEME, a category is added, and component and
        // selector are cleared. The system therefore resolves the intent from its action, data and
        // categories rather than a named component.
        if(url.startsWith(decode(new byte[]{}, ""))) {
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

                intent.addCategory(decode(new byte[]{}, ""));
                intent.setComponent(null);
                intent.setSelector(null);

                activity.startActivity(intent);
                return true;
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            // A parse error or missing activity returns false here, so handleUrl then tries
            // openExternalApp.
            return false;
        }

        if(URLUtil.isFileUrl(url)) {
            // Stripping the prefix gives a filesystem path. An existing file opens its parent
            // directory in the file manager, and a missing one shows a snackbar. Either way the
            // URL counts as handled.
            File file = new File(url.replace(fileUrlPrefix, ""));
            if (file.exists()) {
                FileManagerActivity.openDirectory(activity, file.getParent());
            } else {
                UiUtils.showSnackbar(activity, R.string.message_open_download_fail);
            }
            return true;
        }
        return false;
    }

    public static boolean openExternalApp(Activity activity, String url) {
        // URLs containing any of these substrings are refused before parsing. A null url skips
        // these checks and reaches the try block.
        if(url != null) {
            if((url.contains(decode(new byte[]{}, "")) && !url.startsWith(decode(
            new byte[]{}, "")))
                    || url.contains(decode(new byte[]{}, ""))
            || url.contains(decode(new byte[]{}, ""))
            || url.contains(decode(new byte[]{}, ""))
            || url.contains(decode(new byte[]{}, "")))
                return false;
        }

        try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(decode(new byte[]{}, ""));
            intent.setComponent(null);
            intent.setSelector(null);

            // If not resolved
            if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
                String pkg = intent.getPackage();
                if (pkg != null) {
                    Intent toGPlay = new Intent(decode(new byte[]{}, ""),
                            Uri.parse(decode(
                                    new byte[]{}, "") + pkg));
                    toGPlay.addCategory(decode(new byte[]{}, ""));
                    activity.startActivity(toGPlay);
                    return true;
                }
                return false;
            }

            // For URLs matching intentUrlPattern, at least one resolving filter must declare a
            // data authority before anything is launched.
            if (intentUrlPattern.matcher(url).matches()) {
                if (!hasDataAuthorities(activity, intent)) return false;
            }

            // startActivityIfNeeded returns false when the current activity itself would handle
            // the intent. In that case the method falls through to false.
            if (activity.startActivityIfNeeded(intent, -1))
                return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * GET_RESOLVED_FILTER fills ResolveInfo.filter. The method returns true at the first filter
     * with at least one data authority, and false when the list is null, empty or has none.
     */
    private static boolean hasDataAuthorities(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolvedApps = packageManager.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
        if (resolvedApps == null || resolvedApps.isEmpty())
            return false;
        for (ResolveInfo info : resolvedApps) {
            IntentFilter filter = info.filter;
            if (filter != null && filter.countDataAuthorities() != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The recipient is wrapped in a one-element array, while cc is passed as a plain string.
     */
    public static Intent createEmailIntent(String address, String subject, String body, String cc) {
        Intent intent = new Intent(decode(new byte[]{}, ""));
        intent.putExtra(decode(new byte[]{}, ""), new String[] { address });
        intent.putExtra(decode(new byte[]{}, ""), body);
        intent.putExtra(decode(new byte[]{}, ""), subject);
        intent.putExtra(decode(new byte[]{}, ""), cc);
        intent.setType(decode(new byte[]{}, ""));
        return intent;
    }
}
