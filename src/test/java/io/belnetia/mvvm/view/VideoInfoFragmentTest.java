/*
 * Shows the video info sheet for one clip and checks that its stream list already holds the clip's
 * single stream, even though the binding then fails. The clip comes from
 * VideoInfoListFragmentTest.video, which gives each video exactly one stream.
 */
package io.belnetia.mvvm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import io.belnetia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VideoInfoFragmentTest {

    @Test
    public void theSheetListsTheStreamsThenStopsAtItsHiddenBindingKeys() {
        ScreenHost host = ScreenHost.start(new ScreenHost.Root());
        Bundle bundle = new Bundle();
        bundle.putParcelable(VideoInfoFragment.ARG_VIDEO, VideoInfoListFragmentTest.video("Clip", "http://127.0.0.1/c.mp4"));
        VideoInfoFragment sheet = new VideoInfoFragment();
        sheet.setArguments(bundle);
        try {
            sheet.show(host, true);
            ScreenHost.idle(400);
            // Reached only if no exception is thrown; the expected failure is the
            // IllegalArgumentException whose message is checked below.
            fail();
        } catch (IllegalArgumentException e) {
            // thumbnail, title, duration and stream list are bound under one key (""), so the list binding,
            // bound last, gets the title after the streams
            assertEquals("unsupported data type: Clip", e.getMessage());
        }
        // The view exists and the adapter holds the one stream that was bound before the failure.
        assertEquals(1, ((RecyclerView) sheet.getView().findViewById(R.id.rv_list)).getAdapter().getItemCount());
    }
}
