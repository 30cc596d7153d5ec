/*
 * Provides a replaceable global Logger with a Logcat-backed default, plus small helpers that shape
 * values before they are logged. getLogger returns whatever setLogger last stored and falls back
 * to defaultLogger while that is null, so callers should go through getLogger instead of reading
 * the field.
 */
package com.fensadex;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.StringDecoder;

import java.util.Iterator;
import java.util.Map;

import okhttp3.HttpUrl;

public class LogHelper {
    private static Logger logger;

    /**
     * The fallback prints stack traces to standard error and writes messages at error level
     * through android.util.Log.
     */
    static Logger defaultLogger = new Logger() {
        @Override
        public void logError(Throwable e, String message) {
            e.printStackTrace();
            Log.e(StringDecoder.decode(new byte[]{}, ""), message);
        }

        @Override
        public void logError(Throwable e) {
            e.printStackTrace();
        }

        @Override
        public void log(String tag, String... keyValues) {
            StringBuilder sb = new StringBuilder();
            sb.append(StringDecoder.decode(new byte[]{}, "")).append(tag);
            if (keyValues != null) {
                // keyValues is read as key, value pairs, so its length must be even; with an odd
                // length, reading keyValues[i + 1] runs past the end and throws.
                for (int i = 0; i < keyValues.length; i += 2) {
                    sb.append(" ")
                            .append(keyValues[i])
                            .append(StringDecoder.decode(new byte[]{}, "")).append(keyValues[i + 1]);
                }
            }
            Log.e(StringDecoder.decode(new byte[]{}, ""), sb.toString());
        }
    };

    public static void setLogger(Logger logger) {
        LogHelper.logger = logger;
    }

    public static Logger getLogger() {
        return logger != null ? logger : defaultLogger;
    }

    /**
     * Copies each entry into a new Bundle as a string value; a null map throws at entrySet.
     */
    public static Bundle toBundle(Map<String, String> map) {
        Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
        final Bundle bundle = new Bundle();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    /**
     * For example, truncate("abcdef", 3) gives "abc", while null or shorter strings come back
     * unchanged.
     */
    public static String truncate(String s, int count) {
        if (s != null && s.length() > count) {
            s = s.substring(0, count);
        }
        return s;
    }

    public static String formatForLog(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        } else {
            HttpUrl httpUrl = HttpUrl.parse(url);
            if (httpUrl != null) {
                return httpUrl.host();
            } else {
                return truncate(url, 100);
            }
        }
    }
}
