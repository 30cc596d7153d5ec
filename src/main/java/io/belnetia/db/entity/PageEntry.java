/*
 * Carries a title, subtitle and bitmap plus version, status and creation time. The shorter
 * constructors fill in version 1 and, when status is omitted, status 0.
 */
package io.belnetia.db.entity;

import android.graphics.Bitmap;

public class PageEntry {

    public String title;

    public String subtitle;

    public Bitmap image;

    public long timestamp;

    public int version;

    public int status;

    public PageEntry(String title, String subtitle, Bitmap image) {
        this(title, subtitle, image, 1, 0);
    }

    public PageEntry(String title, String subtitle, Bitmap image, int status) {
        this(title, subtitle, image, 1, status);
    }

    public PageEntry(String title, String subtitle, Bitmap image, int version, int status) {
        this.title = title;
        this.version = version;
        this.subtitle = subtitle;
        this.status = status;
        this.image = image;
        // The timestamp cannot be passed in; it is always taken at construction in epoch
        // milliseconds.
        this.timestamp = System.currentTimeMillis();
    }
}
