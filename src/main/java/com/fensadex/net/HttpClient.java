/*
 * Wraps one OkHttpClient, created eagerly when the class loads and shared through getInstance, so
 * every request sent through execute reuses the same client, its connection pool and its settings.
 */
package com.fensadex.net;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OkHttpClient that used to execute(call) request.
 */
public class HttpClient {

    private static HttpClient instance = new HttpClient();

    private OkHttpClient client;

    private HttpClient() {
        client = new OkHttpClient();
    }

    public static HttpClient getInstance() {
        return instance;
    }

    public Response execute(Request request) throws IOException {
        // Runs synchronously and blocks the calling thread; the caller owns the returned Response
        // and must close it.
        return client.newCall(request).execute();
    }
}
