/*
 * Turns a matched page into one InterceptedResponse. It first reads the name, size and type from
 * the already parsed document, then follows two more pages through connectWithRetry to reach the
 * final stream URL. resolve overrides the WebResourceExtractor hook that receives the parsed
 * Document. The intermediate page URL travels with the stream as a header value.
 */
package com.a.fallback;

import com.StringDecoder;
import com.fensadex.InterceptedResponse;
import com.fensadex.StreamInfo;
import com.fensadex.WebResourceExtractor;
import com.fensadex.net.NetUtils;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ListingParser extends WebResourceExtractor {

    @Override
    public boolean accepts(String url) {
        return Pattern.compile(StringDecoder.decode(new byte[]{}, ""))
                .matcher(url).find();
    }

    @Override
    public String getName() {
        return StringDecoder.decode(new byte[]{}, "");
    }

    @Override
    public String getHost() {
        return StringDecoder.decode(new byte[]{}, "");
    }

    @Override
    protected InterceptedResponse resolve(String url, Document document) throws IOException {
        String name = document.selectFirst(StringDecoder.decode(new byte[]{}, "")).select(StringDecoder.decode(new byte[]{}, "")).attr(StringDecoder.decode(new byte[]{}, ""));

        // The code assumes details has at least three elements, reading index 0 for the size and
        // index 2 for the type. Fewer elements throw IndexOutOfBoundsException, and any
        // selectFirst that finds nothing leads to a NullPointerException, so a changed layout
        // fails the whole resolve instead of returning partial data.
        Elements details = document.selectFirst(StringDecoder.decode(new byte[]{}, "")).select(StringDecoder.decode(new byte[]{}, ""));
        String size = details.get(0).selectFirst(StringDecoder.decode(new byte[]{}, "")).selectFirst(StringDecoder.decode(new byte[]{}, "")).text();
        String type = details.get(2).selectFirst(StringDecoder.decode(new byte[]{}, "")).selectFirst(StringDecoder.decode(new byte[]{}, "")).text();

        Element download = document.selectFirst(StringDecoder.decode(new byte[]{}, "")).selectFirst(StringDecoder.decode(new byte[]{}, ""));
        String from = download.selectFirst(StringDecoder.decode(new byte[]{}, "")).attr(StringDecoder.decode(new byte[]{}, ""));
        // first() returns null on an empty selection, so a download block with no matching element
        // throws here.
        String quality = download.select(StringDecoder.decode(new byte[]{}, "")).first().text();

        // These are two hops, each passed 2 as the retry argument. The download link's page yields
        // the intermediate URL "to", and fetching "to" yields the stream URL.
        String to = NetUtils.connectWithRetry(from, 2).selectFirst(StringDecoder.decode(new byte[]{}, "")).selectFirst(StringDecoder.decode(new byte[]{}, "")).attr(StringDecoder.decode(new byte[]{}, ""));
        String streamUrl = NetUtils.connectWithRetry(to, 2).selectFirst(StringDecoder.decode(new byte[]{}, "")).selectFirst(StringDecoder.decode(new byte[]{}, "")).attr(StringDecoder.decode(new byte[]{}, ""));

        // A two-entry list: a decoded first entry followed by the intermediate page URL. It is
        // attached only to streamUrl.
        List<String> headers = new ArrayList<>();
        headers.add(StringDecoder.decode(new byte[]{}, ""));
        headers.add(to);

        // The argument order here is (url, size, name), and the quality text goes into the
        // StreamInfo size rather than the response.
        InterceptedResponse response = new InterceptedResponse(url, size, name);
        response.description = type;
        StreamInfo streamInfo = new StreamInfo()
                .setSize(quality)
                .setUrls(new String[]{streamUrl})
                .addHeader(streamUrl, headers);
        response.streams.add(streamInfo);
        return response;
    }
}
