package com.a.fallback;

import com.StringDecoder;
import com.fensadex.InterceptedResponse;
import com.fensadex.StreamInfo;
import com.fensadex.WebResourceExtractor;
import com.fensadex.net.NetUtils;

import org.a.c.g;
import org.a.c.i;
import org.a.e.c;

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
    protected InterceptedResponse resolve(String url, g jsoup) throws IOException {
        c details = jsoup.f(StringDecoder.decode(new byte[]{}, "")).e(StringDecoder.decode(new byte[]{}, ""));
        String name = details.get(0).e(StringDecoder.decode(new byte[]{}, "")).b();
        String size = details.get(1).f(StringDecoder.decode(new byte[]{}, "")).f(StringDecoder.decode(new byte[]{}, "")).y();
        String type = jsoup.f(StringDecoder.decode(new byte[]{}, "")).f(StringDecoder.decode(new byte[]{}, "")).e(StringDecoder.decode(new byte[]{}, "")).b();
        String mode = jsoup.f(StringDecoder.decode(new byte[]{}, "")).e(StringDecoder.decode(new byte[]{}, "")).a(StringDecoder.decode(new byte[]{}, ""));
        String render = NetUtils.connectWithRetry(NetUtils.buildStreamLabel(url, jsoup.f(StringDecoder.decode(new byte[]{}, "")).e(StringDecoder.decode(new byte[]{}, "")).a(StringDecoder.decode(new byte[]{}, ""))), 2).e(StringDecoder.decode(new byte[]{}, "")).a(StringDecoder.decode(new byte[]{}, ""));
        String pageUrl = NetUtils.buildStreamLabel(render, NetUtils.connectWithRetry(render, 2).f(StringDecoder.decode(new byte[]{}, "")).c(StringDecoder.decode(new byte[]{}, "")));

        Iterator<i> qualityRows = NetUtils.connectWithRetry(pageUrl, 2).e(StringDecoder.decode(new byte[]{}, "")).iterator();
        ArrayList<String> urls = new ArrayList<>();
        while (qualityRows.hasNext()) {
            String res = qualityRows.next().c(StringDecoder.decode(new byte[]{}, ""));
            String l = NetUtils.buildStreamLabel(pageUrl, res);
            urls.add(l);
        }

        if (urls.isEmpty()) return null;

        InterceptedResponse response = new InterceptedResponse(url, name, mode);
        response.description = size;
        StreamInfo origin = new StreamInfo();
        // Drop the surrounding delimiter characters
        origin.setSize(type.substring(1, type.length() - 1)).setUrls(urls.toArray(new String[urls.size()]));

        for (String p : urls) {
            ArrayList<String> headers = new ArrayList<>();
            headers.add(StringDecoder.decode(new byte[]{}, "")+pageUrl);
            origin.addHeader(p, headers);
        }
        response.streams.add(origin);
        return response;
    }
}
