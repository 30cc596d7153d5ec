/*
 * Holds the data of one record as public, mutable fields, with no behaviour and no checks.
 */
package io.belnetia.db.entity;

public class Bookmark {

    public int id;

    public String extra;

    public String title;

    public String body;

    public String imageUrl;

    public String largeImageUrl;

    public String url;

    public long delayMillis;

    public long scheduledTime;

    public long timeCongratulated;

    public boolean shown;
}
