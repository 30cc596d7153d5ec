/*
 * Static helpers for networking and display. fetchWithRetry and fetchHeader send GET requests
 * through the shared HttpClient, and connectWithRetry loads a Jsoup Document, retrying only on
 * timeouts. The remaining methods parse numbers, match regex groups, build urls, and turn
 * durations and byte counts into display strings.
 */
package com.fensadex.net;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.StringDecoder;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class NetUtils {

    /**
     * Retries on any IOException until tryCount attempts are used up. With tryCount 3, failures on
     * attempts 1 and 2 continue the loop and a failure on attempt 3 makes i equal 3, so that
     * exception is rethrown. A tryCount of 0 or less sends no request and returns null.
     */
    public static Response fetchWithRetry(String url, int tryCount)
            throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .build();
        int i = 0;
        while (true) {
            if (i < tryCount) {
                try {
                    return HttpClient.getInstance().execute(request);
                } catch (IOException e) {
                    i++;
                    if (i != tryCount) {
                        continue;
                    }
                    throw e;
                }
            } else {
                break;
            }
        }
        return null;
    }

    public static String fetchHeader(String requestUrl) {
        Response response = null;
        try {
            // Three attempts are made; if all of them fail, the error is printed and the response
            // stays null, which leads to "". A response without the header yields null from
            // header.
            response = fetchWithRetry(requestUrl,3);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (response != null) {
            return response.header(StringDecoder.decode(new byte[]{}, ""));
        }
        return "";
    }

    /**
     * Only SocketTimeoutException leads to another try; any other IOException is rethrown at once.
     * With retries 3, timeouts on tries 1 and 2 loop again and a third timeout is rethrown. The
     * final throw is reached only when retries is 0 or less.
     */
    public static Document connectWithRetry(String url,
                                                           int retries) throws IOException {
        int i = 0;
        while (i < retries) {
            try {
                return Jsoup.connect(url)
                        .userAgent(System.getProperty(StringDecoder.decode(new byte[]{}, "")))
                        .get();
            } catch (IOException e) {
                if (e instanceof SocketTimeoutException && ++i != retries) {
                    // timed out, try again
                } else {
                    throw e;
                }
            }
        }
        throw new IOException(StringDecoder.decode(new byte[]{}, "") +
                url +
                StringDecoder.decode(new byte[]{}, ""));
    }

    /**
     * Uses only the first match. groupIndex must exist in the pattern or group throws, and an
     * optional group that did not take part in the match gives null.
     */
    public static String matchGroup(Pattern pattern, String body, int groupIndex) {
        Matcher m = pattern.matcher(body);
        if (m.find()) {
            return m.group(groupIndex);
        }
        return null;
    }

    public static boolean isEmpty(String url) {
        return url == null || url.length() == 0;
    }

    /**
     * Returns -1 for null, empty or non-numeric text, so "abc" gives -1. When the separator is
     * present, only the text before it is parsed.
     */
    public static long parseLongSafe(String value) {
        long result = -1;
        if (!isEmpty(value)) {
            try {
                if (value.contains(StringDecoder.decode(new byte[]{}, ""))) {
                    value = value.split(StringDecoder.decode(new byte[]{}, ""))[0];
                }
                result = Long.parseLong(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Keeps only the scheme and host of url, dropping any port, path and query, then appends path
     * as given. url must parse, or httpUrl is null and the first append throws.
     */
    public static String buildAbsoluteUrl(String url, String path) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        StringBuilder urlBuilder = new StringBuilder();
        return urlBuilder
                .append(httpUrl.scheme())
                .append(StringDecoder.decode(new byte[]{}, ""))
                .append(httpUrl.host())
                .append(path)
                .toString();
    }

    /**
     * Splits a count into units of 60 and a remainder: 125 gives 2 and 5 and takes the first
     * branch, with an extra piece before the seconds, while 130 gives 2 and 10 and takes the
     * second. A negative input gives a negative remainder, which also takes the first branch.
     */
    public static final String formatDuration(long duration) {
        StringBuilder durationBuilder = new StringBuilder();
        long min = duration / 60;
        long sec = duration % 60;
        if (sec < 10) {
            return durationBuilder.append(min)
                    .append(StringDecoder.decode(new byte[]{}, "")).append(StringDecoder.decode(new byte[]{}, "")).append(sec).toString();
        } else {
            return durationBuilder.append(min).append(StringDecoder.decode(new byte[]{}, "")).append(sec).toString();
        }
    }

    public static String formatSize(long length) {
        // Values of 1048576 or more are divided by 1048576, and everything smaller by 1024, so 512
        // becomes 0.5 in the smaller unit.
        if (length >= 1024 * 1024) {
            return formatScaled(length, 1024 * 1024, StringDecoder.decode(new byte[]{}, ""));
        } else {
            return formatScaled(length, 1024, StringDecoder.decode(new byte[]{}, ""));
        }
    }

    /**
     * Cuts rather than rounds to one decimal place: 1572864 / 1048576 gives "1.5", and 1234567 /
     * 1048576 is about 1.177, which becomes "1.1".
     */
    public static String formatScaled(long length, int divisor, String measurement) {
        String sz = String.valueOf((double) length / divisor);
        int dotIndex = sz.indexOf('.');
        if (dotIndex != -1 && (dotIndex + 2) <= sz.length()) {
            sz = sz.substring(0, dotIndex + 2);
        }
        return sz + measurement;
    }
}
