/*
 * Describes one playable stream, with its quality, size, urls, container, mime type, resolution
 * and a list of values for each header name. It implements Parcelable so it can be passed between
 * Android components, and the SerializedName annotations set its Gson field names. Setters return
 * this so calls can be chained. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them, so the two change together.
 */
package com.fensadex;

import android.os.Parcel;
import android.os.Parcelable;

import com.StringDecoder;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StreamInfo implements Parcelable {
    /**
     * Parcelable requires this CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<StreamInfo> CREATOR = new Creator<StreamInfo>() {
        @Override
        public StreamInfo createFromParcel(Parcel source) {
            return new StreamInfo(source);
        }

        @Override
        public StreamInfo[] newArray(int size) {
            return new StreamInfo[size];
        }
    };
    @SerializedName("quality")
    private String quality;
    @SerializedName("size")
    private String size;
    @SerializedName("urls")
    private String[] urls;
    @SerializedName("container")
    private String container;
    @SerializedName("mime")
    private String mime;
    @SerializedName("resolution")
    private String resolution;

    /**
     * Maps a header name to its values. It starts empty so addHeader and writeToParcel work on a
     * newly constructed object.
     */
    private Map<String, List<String>> headers = new HashMap<>();

    public StreamInfo() {
    }

    /**
     * Reads quality, resolution, size, urls, mime, container, then the header count and its pairs,
     * matching writeToParcel.
     */
    protected StreamInfo(Parcel in) {
        this.quality = in.readString();
        this.resolution = in.readString();
        this.size = in.readString();
        this.urls = in.createStringArray();
        this.mime = in.readString();
        this.container = in.readString();
        // The count tells the loop how many key and list pairs follow; with 2 headers the parcel
        // holds 2, key1, list1, key2, list2.
        int headerCount = in.readInt();
        this.headers = new HashMap<>(headerCount);
        for (int i = 0; i < headerCount; i++) {
            this.headers.put(in.readString(), in.createStringArrayList());
        }
    }

    /**
     * Returns the live map, so changes made by the caller show up in this object and in what it
     * later writes to a Parcel.
     */
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    /**
     * put replaces any list already stored under the same key.
     */
    public StreamInfo addHeader(String key, List<String> header) {
        this.headers.put(key, header);
        return this;
    }

    /**
     * There is no setter for resolution in this class; it gets its value through the Parcel
     * constructor or through Gson deserialization.
     */
    public String getResolution() {
        return resolution;
    }

    public String getQuality() {
        return quality;
    }

    public StreamInfo setQuality(String quality) {
        this.quality = quality;
        return this;
    }

    public String getSize() {
        return size;
    }

    public StreamInfo setSize(String size) {
        this.size = size;
        return this;
    }

    public String[] getUrls() {
        return urls;
    }

    public StreamInfo setUrls(String[] urls) {
        this.urls = urls;
        return this;
    }

    public StreamInfo setMime(String mime) {
        this.mime = mime;
        return this;
    }

    public String getContainer() {
        return container;
    }

    public StreamInfo setContainer(String container) {
        this.container = container;
        return this;
    }

    @Override
    public String toString() {
        // Leaves out resolution and headers; urls goes through joinUrls, or appears as "null" when
        // unset.
        return StringDecoder.decode(new byte[]{}, "") + this.quality + StringDecoder.decode(new byte[]{}, "") + this.size + StringDecoder.decode(new byte[]{}, "") + (this.urls == null ? null : joinUrls(this.urls)) + StringDecoder.decode(new byte[]{}, "") + this.mime + StringDecoder.decode(new byte[]{}, "") + this.container;
    }

    /**
     * Appends each url followed by a separator piece, with further pieces before and after the
     * whole list.
     */
    private String joinUrls(String[] urls) {
        StringBuilder sb = new StringBuilder();
        sb.append(StringDecoder.decode(new byte[]{}, ""));
        for (String url : urls) {
            sb.append(url).append(StringDecoder.decode(new byte[]{}, ""));
        }
        sb.append(StringDecoder.decode(new byte[]{}, ""));
        return sb.toString();
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.quality);
        dest.writeString(this.resolution);
        dest.writeString(this.size);
        // A null urls array is written so that createStringArray reads it back as null.
        dest.writeStringArray(this.urls);
        dest.writeString(this.mime);
        dest.writeString(this.container);
        // The size goes first so the Parcel constructor knows how many key and list pairs to read.
        dest.writeInt(this.headers.size());
        for (Map.Entry<String, List<String>> entry : this.headers.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeStringList(entry.getValue());
        }
    }
}
