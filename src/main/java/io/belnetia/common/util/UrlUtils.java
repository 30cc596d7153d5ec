package io.belnetia.common.util;

import android.content.Context;
import android.util.Patterns;
import android.webkit.URLUtil;
import android.webkit.WebResourceResponse;

import com.StringDecoder;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Common methods of URI manipulation etc.
 */
public class UrlUtils {

    public static final String QUERY_PLACEHOLDER = StringDecoder.decode(new byte[]{}, "");
    public static final String SPACE_REPLACEMENT = StringDecoder.decode(new byte[]{}, "");
    public static final String EXTRA_VALUE = StringDecoder.decode(new byte[]{}, "");
    public static final Pattern SCHEME_PATTERN // scheme
            = Pattern.compile(StringDecoder.decode(new byte[]{}, ""));

    /**
     * Normalize the given URL (input url bar text)
     *
     * @param fromUrl         the input url text
     * @param isSocialBrowser if current is in social browser
     * @param searchUrl       the search engine's url
     * @return if the input url is valid, or correct from the input text, return the correct url, otherwise return empty.
     */
    public static String normalizeUrl(String fromUrl, boolean isSocialBrowser, String searchUrl) {
        String url = fromUrl.trim(); // remove surrounding whitespace
        boolean hasSpace = url.contains(" ");
        final Matcher matcher = SCHEME_PATTERN.matcher(url);
        if (matcher.matches()) {
            // scheme (e.g. http:, jar:, etc.)
            final String scheme = matcher.group(1);
            final String lowerScheme = scheme.toLowerCase();
            if (lowerScheme != scheme) {
                url = lowerScheme + matcher.group(2);
            }
            if (hasSpace && Patterns.WEB_URL.matcher(url).matches()) {
                url = url.replace(" ", SPACE_REPLACEMENT);
            }
            return url;
        }
        if (!hasSpace && Patterns.WEB_URL.matcher(url).matches()) {
            return URLUtil.guessUrl(url);
        }
        if (isSocialBrowser) { // social browser
            return URLUtil.composeSearchUrl(url, searchUrl, QUERY_PLACEHOLDER);
        }
        return "";
    }

    public static WebResourceResponse loadAssetResponse(final Context context, final String url) {
        final String assetPrefix = StringDecoder.decode(new byte[]{}, "");
        if (url.startsWith(assetPrefix)) {
            try {
                final String path = url.replace(assetPrefix, "");
                return new WebResourceResponse(
                        StringDecoder.decode(new byte[]{}, ""),
                        StringDecoder.decode(new byte[]{}, ""),
                        context.getAssets().open(path));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
