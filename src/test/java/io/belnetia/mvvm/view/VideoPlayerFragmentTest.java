/*
 * Opens the video player on an empty cached file, checks that it plays and that the toolbar shows
 * the file name, then presses the toolbar's navigation button twice. In landscape the first press
 * only asks for portrait, and in portrait the second press closes the player. Robolectric's
 * MediaPlayer shadow is given the file's duration and reports each player it creates, so the test
 * can check playback.
 */
package io.belnetia.mvvm.view;

import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.halilibo.bettervideoplayer.BetterVideoPlayer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import io.belnetia.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VideoPlayerFragmentTest {

    @Test
    public void playsTheFileAndBackLeavesLandscapeThenCloses() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        // An empty file is enough because the shadow player plays from the registered media info,
        // not from the file's content.
        new FileOutputStream(file).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file)),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        // A one-element array, so the lambda can store the player it is handed.
        final MediaPlayer[] created = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);

        ScreenHost.Root root = new ScreenHost.Root();
        ScreenHost host = ScreenHost.start(root);
        // as DownloadFragment opens a downloaded video
        Bundle bundle = new Bundle();
        bundle.putString(VideoPlayerFragment.ARG_FILE_PATH, file.getPath());
        VideoPlayerFragment fragment = new VideoPlayerFragment();
        fragment.setArguments(bundle);
        fragment.addTo(host, false);
        ScreenHost.idle(400);

        assertTrue(created[0].isPlaying());
        Toolbar toolbar = ((BetterVideoPlayer) fragment.getView().findViewById(R.id.bvp_player)).getToolbar();
        assertEquals("clip.mp4", toolbar.getTitle());
        ImageButton navigation = null;
        // The navigation button is the toolbar's ImageButton child; the loop keeps the last one it
        // finds, and navigation stays null if there is none.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) {
                navigation = (ImageButton) child;
            }
        }

        // Switches the configuration to landscape before back is pressed, so the fragment sees
        // that orientation.
        RuntimeEnvironment.setQualifiers("+land");
        navigation.performClick();
        ScreenHost.idle(400);
        assertSame(fragment, host.top());
        // In landscape, back leaves the player on top and only requests portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.getRequestedOrientation());

        RuntimeEnvironment.setQualifiers("+port");
        navigation.performClick();
        ScreenHost.idle(400);
        // In portrait, the same button pops the player and leaves root on top.
        assertSame(root, host.top());
    }
}
