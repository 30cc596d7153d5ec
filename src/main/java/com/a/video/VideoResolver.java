/*
 * Resolves a page URL into stream choices. It pulls an ID out of the URL with a pattern compiled
 * on first use, fetches a JSON document for that ID from a fixed base URL, and builds an
 * InterceptedResponse from it. accepts and extract share extractVideoId, so an accepted URL yields
 * an ID for extract. Each quality key in the JSON's source map adds at most one StreamInfo, and
 * the streams are sorted by the number in their label, highest first. Any failure, including an
 * HTTP error status, is logged and returns null.
 */
package com.a.video;

import android.webkit.WebView;

import com.StringDecoder;
import com.fensadex.Extractor;
import com.fensadex.InterceptedResponse;
import com.fensadex.LogHelper;
import com.fensadex.StreamInfo;
import com.fensadex.net.NetUtils;

import cn.uc.library.easydownload.fetch.DownloadSnapshot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.Response;

public class VideoResolver implements Extractor {

    /**
     * Compiled on first use by extractVideoId and reused for every later URL.
     */
    private Pattern pattern;
    public static final String baseUrl = StringDecoder.decode(new byte[]{}, "");

    @Override
    public boolean accepts(String url) {
        // The prefix test comes before the pattern; with no null check here, a null url raises
        // NullPointerException instead of returning false.
        if (!url.startsWith(StringDecoder.decode(new byte[]{}, ""))) {
            return false;
        }

        String videoId = extractVideoId(url);
        return videoId != null;
    }

    @Override
    public InterceptedResponse extract(WebView webView, String url, String html) {
        try {
            String videoId = extractVideoId(url);
            // extract can be called without accepts, so the ID is checked again; the exception is
            // caught below and the method returns null.
            if(videoId == null) {
               throw new IllegalArgumentException(StringDecoder.decode(new byte[]{}, "") + url + StringDecoder.decode(new byte[]{}, ""));
            }

            final String requestUrl = baseUrl + videoId;
            final Request request = new Request.Builder().url(requestUrl).build();
            // execute blocks the calling thread until the response arrives.
            final Response response = DownloadSnapshot.getClient().newCall(request).execute();

            if (response.isSuccessful()) {
                final String json = response.body().string();

                // Each field below is read with get(...).getAsString(); a missing key gives null
                // from get, and the resulting NullPointerException lands in the catch, so the
                // method returns null.
                final JsonObject payload = new JsonParser().parse(json).getAsJsonObject();
                final String title = payload.get(StringDecoder.decode(new byte[]{}, "")).getAsString();
                final String thumbnail = payload.get(StringDecoder.decode(new byte[]{}, "")).getAsString();
                final String length = payload.get(StringDecoder.decode(new byte[]{}, "")).getAsString();

                final InterceptedResponse interceptedResponse = new InterceptedResponse(url, title, thumbnail);
                interceptedResponse.duration = NetUtils.formatDuration(NetUtils.parseLongSafe(length));

                final JsonObject videoSources = payload.get(StringDecoder.decode(new byte[]{}, "")).getAsJsonObject();
                // Each entry maps a quality key to an array of source objects; the key plus a
                // decoded suffix becomes the stream's quality label.
                for (Map.Entry<String, JsonElement> entry : videoSources.entrySet()) {
                    final StreamInfo streamInfo = new StreamInfo();
                    streamInfo.setQuality(entry.getKey() + StringDecoder.decode(new byte[]{}, ""));
                    JsonArray sources = entry.getValue().getAsJsonArray();
                    int count = sources.size();
                    // Only the first source whose mime starts with the decoded prefix is kept, and
                    // the break ends the scan, so a quality adds at most one stream and one with
                    // no match adds none.
                    for (int index = 0; index < count; index++) {
                        final JsonObject sourceObj = sources.get(index).getAsJsonObject();
                        final String mime = sourceObj.get(StringDecoder.decode(new byte[]{}, "")).getAsString();
                        if (mime.startsWith(StringDecoder.decode(new byte[]{}, ""))) {
                            streamInfo.setMime(mime);
                            streamInfo.setUrls(new String[]{sourceObj.get(StringDecoder.decode(new byte[]{}, "")).getAsString()});
                            // The container is the second piece of the mime after splitting on a
                            // decoded separator; if the separator is absent, index 1 is out of
                            // range and the exception ends in the catch.
                            streamInfo.setContainer(mime.split(StringDecoder.decode(new byte[]{}, ""))[1]);
                            interceptedResponse.streams.add(streamInfo);
                            break;
                        }
                    }
                }
                // With no qualifying stream this branch is skipped and the method falls through to
                // return null, just as on failure.
                if (interceptedResponse.streams.size() > 0) {
                    // highest quality first
                    Collections.sort(interceptedResponse.streams, new Comparator<StreamInfo>() {
                        @Override
                        public int compare(StreamInfo o1, StreamInfo o2) {
                            // Arguments are swapped for descending order: labels 720p and 1080p
                            // give 1080 before 720, and a label with no digits counts as 0 and
                            // goes last.
                            return Long.compare(qualityValue(o2.getQuality()), qualityValue(o1.getQuality()));
                        }
                    });
                    return interceptedResponse;
                }
            } else {
                // A non-success status becomes an IOException carrying the code, so it is logged
                // on the same path as parse errors.
                throw new IOException(StringDecoder.decode(new byte[]{}, "") + response.code());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The url is logged with the error; callers then get null, the same result as when no
            // stream qualifies.
            LogHelper.getLogger().logError(e, url);
        }
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getReferer(String url) {
        return null;
    }

    @Override
    public String getHost() {
        return StringDecoder.decode(new byte[]{}, "");
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    // The number in a quality label ("720" of "720p"), so that 1080 sorts above 720.
    private static long qualityValue(String quality) {
        final String digits = NetUtils.matchGroup(Pattern.compile("(\\d+)"), quality, 1);
        return digits == null ? 0 : Long.parseLong(digits);
    }

    private String extractVideoId(final String url) {
        // The decoded expression must have a capture group 1 holding the ID.
        if (pattern == null) pattern = Pattern.compile(StringDecoder.decode(new byte[]{}, ""));
        // accepts and extract both treat a null result as a URL without an ID.
        return NetUtils.matchGroup(pattern, url, 1);
    }
}
