package io.belnetia.db.entity;

public class DownloadRequest {

    public static final String KEY_PRIMARY = com.a_2.a(new byte[]{}, "");

    public static final String KEY_SECONDARY = com.a_2.a(new byte[]{}, "");

    public static final String KEY_TERTIARY = com.a_2.a(new byte[]{}, "");

    public static final String KEY_QUATERNARY = com.a_2.a(new byte[]{}, "");

    public final String url;

    public final String fileName;

    public final int threadCount;

    public final boolean resumable;

    public DownloadRequest(String url, String fileName, int threadCount) {
        this(url, fileName, threadCount, false);
    }

    public DownloadRequest(String url, String fileName, int threadCount, boolean resumable) {
        this.url = url;
        this.fileName = fileName;
        this.threadCount = threadCount;
        this.resumable = resumable;
    }
}
