/*
 * Plain holder pairing a title and URL with a bitmap; position stays zero until it is assigned
 * after construction.
 */
package io.belnetia.db.entity;

import android.graphics.Bitmap;

public class Cover {

    public String title;

    public String url;

    public Bitmap cover;

    public int position;

    public Cover(String title, String url, Bitmap cover) {
        this.title = title;
        this.url = url;
        this.cover = cover;
    }
}
