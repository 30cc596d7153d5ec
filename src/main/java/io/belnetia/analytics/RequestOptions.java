/*
 * Holds two request settings that Gson maps to and from JSON under the annotated names; the
 * one-argument constructor leaves content null.
 */
package io.belnetia.analytics;

public class RequestOptions {

    @com.google.gson.annotations.SerializedName("fastDownload")
    public boolean fastDownload;

    @com.google.gson.annotations.SerializedName("content")
    public String content;

    public RequestOptions(boolean fastDownload, String content) {
        this.fastDownload = fastDownload;
        this.content = content;
    }

    public RequestOptions(boolean fastDownload) {
        this(fastDownload, null);
    }
}
