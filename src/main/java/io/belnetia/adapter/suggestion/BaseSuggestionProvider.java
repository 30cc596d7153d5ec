/*
 * Fetches search suggestions over HTTP for subclasses, which supply the request URL and the body
 * parser. suggest defers work to subscription, querySuggestions URL-encodes the query, and
 * sendRequest runs a blocking OkHttp call through a disk cache. The parsed list is cut to at most
 * five entries.
 */
package io.belnetia.adapter.suggestion;

import android.content.Context;
import android.text.TextUtils;

import com.StringDecoder;

import io.reactivex.Single;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class BaseSuggestionProvider implements SuggestionSource {
    private OkHttpClient httpClient;
    /**
     * Charset name used both to URL-encode the query and as the value of one request header.
     */
    private String encoding;
    private CacheControl cacheControl;
    /**
     * One day, 86400 seconds, written twice into the header that applyCacheHeaders sets.
     */
    private long cacheMaxAgeSeconds;
    private final String fallbackLanguage;

    public BaseSuggestionProvider(Context context, String encoding) {
        this.cacheMaxAgeSeconds = TimeUnit.DAYS.toSeconds(1);
        this.fallbackLanguage = StringDecoder.decode(new byte[]{}, "");
        this.cacheControl = new CacheControl.Builder().maxAge(1, TimeUnit.DAYS).build();
        this.encoding = encoding;
        // The cache below holds 1024 * 1024 = 1,048,576 bytes in a subdirectory of the app cache
        // directory.
        File cacheDir = new File(context.getCacheDir(), StringDecoder.decode(new byte[]{}, ""));
        httpClient = new OkHttpClient.Builder()
                .cache(new Cache(cacheDir, 1024L * 1024))
                .addNetworkInterceptor(chain -> applyCacheHeaders(chain))
                .build();
    }

    // Passes the request on and rebuilds the response with one extra header
    private Response applyCacheHeaders(Interceptor.Chain chain) throws IOException {
        // Because it is registered as a network interceptor, only responses fetched from the
        // server pass through here, and header() replaces any value already under that name.
        Response original = chain.proceed(chain.request());
        return original.newBuilder()
                .header(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, "") + cacheMaxAgeSeconds +
                        StringDecoder.decode(new byte[]{}, "") + cacheMaxAgeSeconds)
                .build();
    }

    public BaseSuggestionProvider(Context context) {
        this(context, StringDecoder.decode(new byte[]{}, ""));
    }

    protected abstract String buildUrl(String encodedQuery, String language);

    protected abstract List<Suggestion> parseResults(InputStream inputStream);

    /**
     * Returns null when the URL is malformed or the call throws, after printing the stack trace;
     * otherwise the caller owns the response and must close it.
     */
    private Response sendRequest(String encodedQuery, String language) {
        String url = buildUrl(encodedQuery, language);
        try {
            URL u = new URL(url);
            Request request = new Request.Builder()
                    .url(u)
                    .header(StringDecoder.decode(new byte[]{}, ""), encoding)
                    .cacheControl(cacheControl)
                    .build();
            // execute() blocks the calling thread, which is why suggest wraps the work in a
            // Callable.
            return httpClient.newCall(request).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private String currentLanguage() {
        String language = Locale.getDefault().getLanguage();
        // An empty locale language is replaced with fallbackLanguage before it reaches buildUrl.
        if (TextUtils.isEmpty(language)) {
            language = fallbackLanguage;
        }
        return language;
    }

    @Override
    public Single<List<Suggestion>> suggest(String query) {
        // Nothing runs until subscription, and the work runs on whatever scheduler the subscriber
        // chooses.
        return Single.fromCallable(() -> querySuggestions(query));
    }

    private List<Suggestion> querySuggestions(String query) {
        List<Suggestion> list = new ArrayList<>();
        String encoded;
        try {
            encoded = URLEncoder.encode(query, encoding);
        } catch (Exception e) {
            // An unsupported charset name yields an empty list instead of an error.
            return list;
        }
        Response result = sendRequest(encoded, currentLanguage());
        if (result != null) {
            if (result.isSuccessful()) {
                List<Suggestion> results = parseResults(result.body().byteStream());
                if (results != null) {
                    // At most five results are kept
                    for (Suggestion item : results) {
                        list.add(item);
                        // With eight parsed results the loop adds five, sees size 5 >= 5 and
                        // stops; fewer than five are all kept.
                        if (list.size() >= 5) {
                            break;
                        }
                    }
                }
            }
            // Runs for successful and failed statuses alike, and only after parseResults has
            // finished reading the body.
            result.close();
        }
        return list;
    }
}
