/*
 * Recognizes certain video URLs and fetches their pages for an Extractor caller. accepts gates the
 * URL, getReferer and getHost give request details, and extract downloads the page through the
 * shared OkHttp client from DownloadSnapshot, logs the body and returns null when it completes.
 */
package com.a.video;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.StringDecoder;
import com.fensadex.InterceptedResponse;
import com.fensadex.Extractor;

import java.io.IOException;

import cn.uc.library.easydownload.fetch.DownloadSnapshot;
import okhttp3.Request;

public class DownloadInterceptor implements Extractor {

    @Override
    public boolean accepts(String url) {
        // The emptiness test runs first, so a null or empty URL yields false before startsWith or
        // contains could be called on it.
        return !TextUtils.isEmpty(url)
                && url.startsWith(StringDecoder.decode(new byte[]{}, ""))
                && url.contains(StringDecoder.decode(new byte[]{}, ""));
    }


    @Override
    public String getName() {
        return StringDecoder.decode(new byte[]{}, "");
    }

    @Override
    public String getReferer(String url) {
        // The URL appears three times, each copy placed between decoded fragments.
        return StringDecoder.decode(new byte[]{}, "") + url + StringDecoder.decode(new byte[]{}, "") + url + StringDecoder.decode(new byte[]{}, "") + url + StringDecoder.decode(new byte[]{}, "");
    }

    @Override
    public String getHost() {
        return StringDecoder.decode(new byte[]{}, "");
    }

    @Override
    public InterceptedResponse extract(WebView view, String url, String html) {
        // The page is fetched and only logged; no response is built from it.
        try {
            // execute blocks the calling thread until the body is read; network or read failures
            // surface as IOException and are caught below.
            String videoPage = DownloadSnapshot.getClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
            Log.e(StringDecoder.decode(new byte[]{}, ""), videoPage);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public boolean isDefault() {
        // Returning false leaves the default role to NoOpInterceptor, which returns true.
        return false;
    }
}
