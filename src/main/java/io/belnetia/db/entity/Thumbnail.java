/*
 * Plain holder pairing a title and URL with a thumbnail bitmap; position stays zero until it is
 * assigned after construction.
 */
package io.belnetia.db.entity;

import android.graphics.Bitmap;

public class Thumbnail {

    public String title;

    public String url;

    public Bitmap thumbnail;

    public int position;

    public Thumbnail(String title, String url, Bitmap thumbnail) {
        this.title = title;
        this.url = url;
        this.thumbnail = thumbnail;
    }
}
