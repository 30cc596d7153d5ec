package com.fensadex.net;

import java.io.IOException;

import okhttp3.aa;
import okhttp3.v;
import okhttp3.y;

/**
 * OkHttpClient that used to execute(call) request.
 */
public class HttpClient {

    private static HttpClient instance = new HttpClient();

    private v client;

    private HttpClient() {
        client = new v();
    }

    public static HttpClient getInstance() {
        return instance;
    }

    public aa execute(y request) throws IOException {
        return client.a(request).a();
    }
}
