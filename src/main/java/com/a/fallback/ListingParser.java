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
    protected InterceptedResponse resolve(String url, g jsoup) throws IOException {
        String name = jsoup.f(StringDecoder.decode(new byte[]{}, "")).e(StringDecoder.decode(new byte[]{}, "")).a(StringDecoder.decode(new byte[]{}, ""));

        c details = jsoup.f(StringDecoder.decode(new byte[]{}, "")).e(StringDecoder.decode(new byte[]{}, ""));
        String size = details.get(0).f(StringDecoder.decode(new byte[]{}, "")).f(StringDecoder.decode(new byte[]{}, "")).y();
        String type = details.get(2).f(StringDecoder.decode(new byte[]{}, "")).f(StringDecoder.decode(new byte[]{}, "")).y();

        i download = jsoup.f(StringDecoder.decode(new byte[]{}, "")).f(StringDecoder.decode(new byte[]{}, ""));
        String from = download.f(StringDecoder.decode(new byte[]{}, "")).c(StringDecoder.decode(new byte[]{}, ""));
        String quality = download.e(StringDecoder.decode(new byte[]{}, "")).d().y();

        String to = NetUtils.connectWithRetry(from, 2).f(StringDecoder.decode(new byte[]{}, "")).f(StringDecoder.decode(new byte[]{}, "")).c(StringDecoder.decode(new byte[]{}, ""));
        String l = NetUtils.connectWithRetry(to, 2).f(StringDecoder.decode(new byte[]{}, "")).f(StringDecoder.decode(new byte[]{}, "")).c(StringDecoder.decode(new byte[]{}, ""));

        List<String> headers = new ArrayList<>();
        headers.add(StringDecoder.decode(new byte[]{}, ""));
        headers.add(to);

        InterceptedResponse response = new InterceptedResponse(url, size, name);
        response.description = type;
        StreamInfo created = new StreamInfo()
                .setSize(quality)
                .setUrls(new String[]{l})
                .addHeader(l, headers);
        response.streams.add(created);
        return response;
    }
}
