/*
 * Fetches a token over HTTP from the servers in SERVER_URLS, tried in order, keeps it in
 * cachedToken and PreferenceStore, and swaps it into or out of URLs. requestToken resets
 * attemptCounter and repeats fetchTokenFromServer on an IO thread until shouldStopRetry sees a
 * token or every server was tried. injectToken and removeToken read it through loadToken, which
 * falls back to preferences when the static cache is empty.
 */
package io.belnetia.common.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;

import com.StringDecoder;

import cn.uc.library.easydownload.fetch.DownloadSnapshot;
import io.belnetia.analytics.AnalyticsLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

public class UserAgentUtils {

    /**
     * Shared by the fetch loop, the stop check and loadToken; null or empty means no token is
     * known.
     */
    public static String cachedToken;

    public final static String TOKEN_PLACEHOLDER = StringDecoder.decode(new byte[]{}, "");

    public final static String PREF_KEY = StringDecoder.decode(new byte[]{}, "");

    public final static String[] SERVER_URLS = new String[]{
            StringDecoder.decode(new byte[]{}, ""),
            StringDecoder.decode(new byte[]{}, ""),
            StringDecoder.decode(new byte[]{}, ""),
            StringDecoder.decode(new byte[]{}, "")
    };

    /**
     * Index of the next server; advanced once per attempt and compared with SERVER_URLS.length to
     * stop.
     */
    public static AtomicInteger attemptCounter = new AtomicInteger(0);

    public static void requestToken(final Context context) {
        // Resetting makes each new request start again from the first server.
        attemptCounter.set(0); // reset
        // try the servers one after another until a token is received or all were tried
        io.reactivex.Observable.fromCallable((Callable<String>) () -> fetchTokenFromServer(context))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .repeatUntil(() -> shouldStopRetry())
                .subscribe(it -> onTokenSaved(context, it), e -> onTokenError(e));
    }

    private static String fetchTokenFromServer(final Context context) throws IOException {
        // getAndIncrement picks the host and advances the counter in one step: the first attempt
        // uses index 0 and leaves the counter at 1.
        final HttpUrl url = new HttpUrl.Builder()
                .scheme(StringDecoder.decode(new byte[]{}, ""))
                .host(SERVER_URLS[attemptCounter.getAndIncrement()])
                .addPathSegment(TOKEN_PLACEHOLDER)
                .build();
        final Response response = DownloadSnapshot.getClient()
                .newCall(new Request.Builder()
                        .removeHeader(StringDecoder.decode(new byte[]{}, ""))
                        .header(StringDecoder.decode(new byte[]{}, ""), getEncodedUserAgent(context))
                        .url(url)
                        .build())
                .execute();
        // Only the first body line becomes the token; a failed status returns an empty string and
        // leaves cachedToken unchanged, so the loop tries the next server. An IOException ends the
        // loop through onTokenError.
        if (response.isSuccessful()) {
            final BufferedReader reader = new BufferedReader(response.body().charStream());
            final String token = reader.readLine();
            reader.close();
            return cachedToken = token;
        }
        return "";
    }

    private static boolean shouldStopRetry() {
        // With four servers, three empty replies leave the counter at 3 and the loop continues; a
        // fourth makes it 4 and stops.
        return !TextUtils.isEmpty(cachedToken) || attemptCounter.get() >= SERVER_URLS.length;
    }

    private static void onTokenSaved(Context context, String token) {
        // Stores cachedToken, not the emitted value; the subscriber receives every attempt's
        // result, so this runs after each attempt.
        PreferenceStore.putString(context, PREF_KEY, cachedToken);
        AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""), new String[0]);
    }

    private static void onTokenError(final Throwable t) {
        AnalyticsLogger.logEvent(StringDecoder.decode(new byte[]{}, ""), new String[0]);
    }

    /**
     * Only URLs containing the decoded marker change: each occurrence of the parsed host text is
     * replaced by the token, unless no token is stored.
     */
    public static String injectToken(Context context, String url) {
        if (url.contains(StringDecoder.decode(new byte[]{}, ""))) {
            final String token = loadToken(context);
            if (!TextUtils.isEmpty(token)) {
                // inject in the server url
                final HttpUrl urlParser = HttpUrl.parse(url);
                final String tokenInUrl = urlParser.host();
                return url.replace(tokenInUrl, token);
            }
        }
        return url;
    }

    /**
     * before send this url to server, remove the token from it.
     *
     * @param context Context
     * @param url     the url
     * @return the clean url
     */
    public static String removeToken(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        final String token = loadToken(context);
        if (!TextUtils.isEmpty(token)) {
            if (url.contains(token)) {
                return url.replace(token, StringDecoder.decode(new byte[]{}, ""));
            }
        }
        return url;
    }

    public static String loadToken(Context context) {
        // Preferences are read only while the static cache is empty.
        if (TextUtils.isEmpty(cachedToken)) {
            cachedToken = PreferenceStore.getString(context, PREF_KEY);
        }
        return cachedToken;
    }

    private static String getEncodedUserAgent(final Context ctx) {
        String value;
        // getDefaultUserAgent needs API 17; older releases, or a thrown exception, fall back to a
        // system property.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                value = WebSettings.getDefaultUserAgent(ctx);
            } catch (final Exception e) {
                value = System.getProperty(StringDecoder.decode(new byte[]{}, ""));
            }
        } else {
            value = System.getProperty(StringDecoder.decode(new byte[]{}, ""));
        }
        final StringBuffer buffer = new StringBuffer();
// Encode the User-Agent string to another string of only printable ASCII characters
        final int length = value.length();
        for (int i = 0; i < length; ++i) {
            final char c = value.charAt(i);
            // Characters 0x20 to 0x7E are copied; any other, such as é (233), goes through the
            // decoded format with its numeric code.
            if (c > '\u001f' && c < '\u007f') {
                buffer.append(c);
            } else {
                buffer.append(String.format(StringDecoder.decode(new byte[]{}, ""), (int) c));
            }
        }
        return buffer.toString();
    }
}
