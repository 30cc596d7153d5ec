/*
 * Data holder for one page's found media and its StreamInfo list. It is filled by direct field
 * assignment, by Gson from the JSON keys named in SerializedName, or from a Parcel. writeToParcel
 * and the Parcel constructor must keep the same field order, because a Parcel stores no names.
 */
package com.fensadex;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The video(s) found on a page: built by an {@link Extractor}, or read with Gson from the JSON that the
 * page script hands back, and passed in Bundles to the video sheets and the download queue.
 */
public class InterceptedResponse implements Parcelable {
    public static final Creator<InterceptedResponse> CREATOR = new Creator<InterceptedResponse>() {
        @Override
        public InterceptedResponse createFromParcel(Parcel source) {
            return new InterceptedResponse(source);
        }

        @Override
        public InterceptedResponse[] newArray(int size) {
            return new InterceptedResponse[size];
        }
    };
    @SerializedName("url")
    public String url;
    @SerializedName("title")
    public String title;
    @SerializedName("image")
    public String image;
    @SerializedName("id")
    public String id;
    @SerializedName("description")
    public String description;
    @SerializedName("duration")
    public String duration;
    @SerializedName("audio")
    public boolean audio;
    @SerializedName("isPlaylist")
    public boolean isPlaylist;
    @SerializedName("streams")
    public List<StreamInfo> streams = new ArrayList<>();

    public InterceptedResponse() {
    }

    public InterceptedResponse(String url, String title, String image) {
        this.url = url;
        this.title = title;
        this.image = image;
    }

    protected InterceptedResponse(Parcel in) {
        this.url = in.readString();
        this.title = in.readString();
        this.image = in.readString();
        this.id = in.readString();
        this.description = in.readString();
        this.duration = in.readString();
        // Booleans travel as ints, 1 for true and 0 for false; any nonzero value reads back as
        // true.
        this.audio = in.readInt() != 0;
        this.isPlaylist = in.readInt() != 0;
        // Fills the existing list with StreamInfo objects rebuilt by StreamInfo.CREATOR, matching
        // writeTypedList at the end of writeToParcel.
        in.readTypedList(this.streams, StreamInfo.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.url);
        dest.writeString(this.title);
        dest.writeString(this.image);
        dest.writeString(this.id);
        dest.writeString(this.description);
        dest.writeString(this.duration);
        dest.writeInt(this.audio ? 1 : 0);
        dest.writeInt(this.isPlaylist ? 1 : 0);
        dest.writeTypedList(this.streams);
    }
}
