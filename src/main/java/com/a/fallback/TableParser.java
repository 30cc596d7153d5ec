/*
 * Turns a matched page into one InterceptedResponse by reading the name, size, type and mode from
 * the document, then walking three further pages. The walk goes from a link in the document, to a
 * page whose attribute gives the player page, to that page's rows, which list one stream URL each.
 * All stream URLs share a single StreamInfo, and each gets a header built from the player page
 * URL. When no rows are found, resolve returns null instead of a response.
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
import java.util.Iterator;
import java.util.regex.Pattern;

public class TableParser extends WebResourceExtractor {

    @Override
    public boolean accepts(String url) {
        return Pattern.compile(StringDecoder.decode(new byte[]{},""))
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
        // The code assumes details has at least two elements, reading index 0 for the name and
        // index 1 for the size. Any selectFirst that finds nothing throws NullPointerException.
        Elements details = document.selectFirst(StringDecoder.decode(new byte[]{}, "")).select(StringDecoder.decode(new byte[]{}, ""));
        String name = details.get(0).select(StringDecoder.decode(new byte[]{}, "")).text();
        String size = details.get(1).selectFirst(StringDecoder.decode(new byte[]{}, "")).selectFirst(StringDecoder.decode(new byte[]{}, "")).text();
        String type = document.selectFirst(StringDecoder.decode(new byte[]{}, "")).selectFirst(StringDecoder.decode(new byte[]{}, "")).select(StringDecoder.decode(new byte[]{}, "")).text();
        String mode = document.selectFirst(StringDecoder.decode(new byte[]{}, "")).select(StringDecoder.decode(new byte[]{}, "")).attr(StringDecoder.decode(new byte[]{}, ""));
        // The link from the document is made absolute against url before it is fetched. The
        // fetched attribute is used as render unchanged, and the next attribute is resolved
        // against render.
        String render = NetUtils.connectWithRetry(NetUtils.buildAbsoluteUrl(url, document.selectFirst(StringDecoder.decode(new byte[]{}, "")).select(StringDecoder.decode(new byte[]{}, "")).attr(StringDecoder.decode(new byte[]{}, ""))), 2).select(StringDecoder.decode(new byte[]{}, "")).attr(StringDecoder.decode(new byte[]{}, ""));
        String pageUrl = NetUtils.buildAbsoluteUrl(render, NetUtils.connectWithRetry(render, 2).selectFirst(StringDecoder.decode(new byte[]{}, "")).attr(StringDecoder.decode(new byte[]{}, "")));

        // Each row's attribute is resolved against pageUrl, so relative paths become absolute
        // stream URLs, kept in row order.
        Iterator<Element> qualityRows = NetUtils.connectWithRetry(pageUrl, 2).select(StringDecoder.decode(new byte[]{}, "")).iterator();
        ArrayList<String> urls = new ArrayList<>();
        while (qualityRows.hasNext()) {
            String path = qualityRows.next().attr(StringDecoder.decode(new byte[]{}, ""));
            String streamUrl = NetUtils.buildAbsoluteUrl(pageUrl, path);
            urls.add(streamUrl);
        }

        // With no quality rows there is nothing to stream, so no response is built.
        if (urls.isEmpty()) return null;

        InterceptedResponse response = new InterceptedResponse(url, name, mode);
        response.description = size;
        // type must have at least two characters; for example, a length-5 value keeps characters 1
        // to 3, while a shorter value makes substring throw.
        StreamInfo streamInfo = new StreamInfo();
        // Drop the surrounding delimiter characters
        streamInfo.setSize(type.substring(1, type.length() - 1)).setUrls(urls.toArray(new String[urls.size()]));

        // Each stream URL gets its own header list holding the decoded prefix joined to pageUrl.
        for (String streamUrl : urls) {
            ArrayList<String> headers = new ArrayList<>();
            headers.add(StringDecoder.decode(new byte[]{}, "")+pageUrl);
            streamInfo.addHeader(streamUrl, headers);
        }
        response.streams.add(streamInfo);
        return response;
    }
}
