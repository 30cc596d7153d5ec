/*
 * Round-trips a sample InterceptedResponse, holding one stream with one header list, through an
 * Android Parcel and through Gson. assertSample then checks the copy field by field. The header
 * map is checked only after the Parcel round trip. The Gson test also reads a JSON object that has
 * no stream list.
 */
package com.fensadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class InterceptedResponseTest {

    private static InterceptedResponse sample() {
        InterceptedResponse response = new InterceptedResponse("https://example.com/v/1", "Clip", "https://example.com/1.jpg");
        response.duration = "3:05";
        response.isPlaylist = true;
        response.streams.add(new StreamInfo().setQuality("720p").setSize("12")
                .setUrls(new String[]{"https://cdn.example.com/1.mp4"}).setContainer("mp4")
                .addHeader("https://cdn.example.com/1.mp4", Collections.singletonList("https://example.com/")));
        return response;
    }

    private static void assertSample(InterceptedResponse copy) {
        assertEquals("https://example.com/v/1", copy.url);
        assertEquals("Clip", copy.title);
        assertEquals("https://example.com/1.jpg", copy.image);
        assertEquals("3:05", copy.duration);
        assertTrue(copy.isPlaylist);
        assertEquals(1, copy.streams.size());
        assertEquals("720p", copy.streams.get(0).getQuality());
        assertEquals("https://cdn.example.com/1.mp4", copy.streams.get(0).getUrls()[0]);
    }

    @Test
    public void survivesParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(sample(), 0);
        // Rewinds to the start, because reading continues from wherever writing stopped.
        parcel.setDataPosition(0);
        // readParcelable needs a class loader that can find InterceptedResponse. The parcel is
        // recycled only after the copy has been read out of it.
        InterceptedResponse copy = parcel.readParcelable(InterceptedResponse.class.getClassLoader());
        parcel.recycle();
        assertSample(copy);
        assertEquals("https://example.com/", copy.streams.get(0).getHeaders().get("https://cdn.example.com/1.mp4").get(0));
    }

    @Test
    public void survivesGsonAsTheBridgeReadsIt() {
        Gson gson = new Gson();
        // Written as an array and read back as InterceptedResponse[], the form the test name gives
        // for the bridge.
        String json = gson.toJson(new InterceptedResponse[]{sample()});
        assertSample(gson.fromJson(json, InterceptedResponse[].class)[0]);
        // a result without a stream list still has one, empty
        InterceptedResponse bare = gson.fromJson("{\"url\":\"u\"}", InterceptedResponse.class);
        // streams must not be null when the JSON leaves it out, so callers can iterate it without
        // a check.
        assertTrue(bare.streams.isEmpty());
    }
}
