package io.belnetia.analytics;

public class RequestOptions {

    @com.google.a.a.c(a = "fastDownload")
    public boolean fastDownload;

    @com.google.a.a.c(a = "content")
    public String content;

    public RequestOptions(boolean fastDownload, String content) {
        this.fastDownload = fastDownload;
        this.content = content;
    }

    public RequestOptions(boolean fastDownload) {
        this(fastDownload, null);
    }
}
