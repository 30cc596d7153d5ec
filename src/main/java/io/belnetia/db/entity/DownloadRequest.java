/*
 * Immutable description of one download: source URL, target file name, thread count and whether it
 * may resume. The three-argument constructor makes a non-resumable request.
 */
package io.belnetia.db.entity;

public class DownloadRequest {

    public static final String KEY_PRIMARY = com.StringDecoder.decode(new byte[]{}, "");

    public static final String KEY_SECONDARY = com.StringDecoder.decode(new byte[]{}, "");

    public static final String KEY_TERTIARY = com.StringDecoder.decode(new byte[]{}, "");

    public static final String KEY_QUATERNARY = com.StringDecoder.decode(new byte[]{}, "");

    public final String url;

    public final String fileName;

    public final int threadCount;

    public final boolean resumable;

    /**
     * Delegates with resumable false; threadCount is stored as given, with no range check.
     */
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
