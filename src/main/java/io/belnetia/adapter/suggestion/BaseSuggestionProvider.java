package io.belnetia.adapter.suggestion;

import android.content.Context;
import android.text.TextUtils;

import com.StringDecoder;

import io.c.s;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.aa;
import okhttp3.t;
import okhttp3.v;
import okhttp3.y;

public abstract class BaseSuggestionProvider implements SuggestionSource {
    private v httpClient;
    private String encoding;
    private okhttp3.d cacheControl;
    private long cacheMaxAgeSeconds;
    private final String fallbackLanguage;

    public BaseSuggestionProvider(Context context, String encoding) {
        this.cacheMaxAgeSeconds = TimeUnit.DAYS.toSeconds(1);
        this.fallbackLanguage = StringDecoder.decode(new byte[]{}, "");
        this.cacheControl = new okhttp3.d.a_2().a(1, TimeUnit.DAYS).c();
        this.encoding = encoding;
        File cacheDir = new File(context.getCacheDir(), StringDecoder.decode(new byte[]{}, ""));
        httpClient = new v.a_2()
                .a(new okhttp3.c(cacheDir, 1024L * 1024))
                .a(chain -> applyCacheHeaders(chain))
                .a();
    }

    // Passes the request on and rebuilds the response with one extra header
    private aa applyCacheHeaders(t.a_2 chain) {
        aa original = chain.a(chain.a());
        return original.i()
                .a(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, "") + cacheMaxAgeSeconds +
                        StringDecoder.decode(new byte[]{}, "") + cacheMaxAgeSeconds)
                .a();
    }

    public BaseSuggestionProvider(Context context) {
        this(context, StringDecoder.decode(new byte[]{}, ""));
    }

    protected abstract String buildUrl(String encodedQuery, String language);

    protected abstract List<Suggestion> parseResults(InputStream inputStream);

    private aa sendRequest(String encodedQuery, String language) {
        String url = buildUrl(encodedQuery, language);
        try {
            URL u = new URL(url);
            y request = new y.a_2()
                    .a(u)
                    .b(StringDecoder.decode(new byte[]{}, ""), encoding)
                    .a(cacheControl)
                    .b();
            return httpClient.a(request).a();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private String currentLanguage() {
        String language = Locale.getDefault().getLanguage();
        if (TextUtils.isEmpty(language)) {
            language = fallbackLanguage;
        }
        return language;
    }

    @Override
    public s<List<Suggestion>> suggest(String query) {
        return s.a((Callable<List<Suggestion>>) () -> querySuggestions(query));
    }

    private List<Suggestion> querySuggestions(String query) {
        List<Suggestion> list = new ArrayList<>();
        String encoded;
        try {
            encoded = URLEncoder.encode(query, encoding);
        } catch (Exception e) {
            return list;
        }
        aa result = sendRequest(encoded, currentLanguage());
        if (result != null) {
            if (result.d()) {
                List<Suggestion> results = parseResults(result.h().d());
                if (results != null) {
                    // At most five results are kept
                    for (Suggestion item : results) {
                        list.add(item);
                        if (list.size() >= 5) {
                            break;
                        }
                    }
                }
            }
        }
        return list;
    }
}
