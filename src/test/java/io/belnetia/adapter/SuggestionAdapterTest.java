/*
 * Tests the browser's suggestion list. The first test feeds a bookmark, a visit and a typed term
 * into SuggestionAdapter and checks the merged rows and their views. The second checks that
 * SuggestionFilter asks for a new term while an earlier one is still pending. Both tests get the
 * app database from ScreenHost.reset(). In finally, both clear AppDatabase's static instance field
 * and close the database, so the next test starts fresh instead of reaching a closed one.
 */
package io.belnetia.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.belnetia.R;
import io.belnetia.adapter.suggestion.LocalSuggestionProvider;
import io.belnetia.adapter.suggestion.Suggestion;
import io.belnetia.db.AppDatabase;
import io.belnetia.db.entity.Cover;
import io.belnetia.db.entity.Thumbnail;
import io.belnetia.mvvm.view.ScreenHost;
import io.reactivex.Single;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SuggestionAdapterTest {

    @Test
    public void mergesTheSourcesWithTheBuiltInSitesIntoTheRows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppDatabase database = ScreenHost.reset();
        Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        SuggestionAdapter adapter;
        try {
            // Only the constructor runs while the database is open and reachable through the
            // static field.
            adapter = new SuggestionAdapter(app);
        } finally {
            instance.set(null, null);
            database.close();
        }

        // One item per source: a Thumbnail, a Cover and a typed Suggestion, with null as the last
        // argument.
        adapter.updateSuggestions(Collections.singletonList(new Thumbnail("Saved", "http://saved.test/", null)),
                Collections.singletonList(new Cover("http://news.example/today", "Daily News", null)),
                Collections.singletonList(new Suggestion("typed", "typed", R.drawable.fm_ic_search)), null);
        // Rows arrive through the main looper, so it is idled every 10 ms until rows appear, for
        // at most about two seconds.
        for (int i = 0; i < 200 && adapter.getCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // one from each source in turn, the built-in (recent) sites first, then sorted by kind
        assertEquals(5, adapter.getCount());
        int[] icons = new int[5];
        for (int i = 0; i < 5; i++) {
            icons[i] = ((Suggestion) adapter.getItem(i)).getIconResId();
        }
        // The Thumbnail row carries the bookmark icon, the Cover row the history icon and the
        // typed term the search icon. The last two rows come from the built-in sites, and the
        // Facebook icon may sit at index 3 or 4.
        assertEquals(Arrays.asList(R.drawable.ic_bookmark_border_black_24dp, R.drawable.ic_history_black_24dp,
                R.drawable.fm_ic_search), Arrays.asList(icons[0], icons[1], icons[2]));
        assertTrue(Arrays.toString(icons), icons[3] == R.drawable.ic_facebook || icons[4] == R.drawable.ic_facebook);
        FrameLayout parent = new FrameLayout(app);
        // Row 0 shows the Thumbnail's address in tv_url.
        TextView url = adapter.getView(0, null, parent).findViewById(R.id.tv_url);
        assertEquals("http://saved.test/", url.getText().toString());
        // a visit as the browser writes it, new Cover(url, title, icon), reads as title over address
        View history = adapter.getView(1, null, parent);
        assertEquals("Daily News", ((TextView) history.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("http://news.example/today", ((TextView) history.findViewById(R.id.tv_url)).getText().toString());

        // the local sites filtered by the typed text: their titles and hosts are hidden (""), so none match
        assertTrue(new LocalSuggestionProvider(app).suggest("face").blockingGet().isEmpty());
    }

    @Test
    public void aTermTypedWhileTheLastIsStillAskedIsAskedToo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppDatabase database = ScreenHost.reset();
        CountDownLatch answer = new CountDownLatch(1);
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        // The first provider records each term and then blocks until answer is released. The
        // second never emits, so only the first provider's calls are seen.
        SuggestionFilter filter = new SuggestionFilter(app, new SuggestionAdapter(app), term -> Single.fromCallable(() -> {
            asked.add(term);
            answer.await();
            return Collections.<Suggestion>emptyList();
        }), term -> Single.never());
        try {
            filter.performFiltering("ne");
            // Waits up to two seconds for "ne" to reach the provider, so "new" is typed while that
            // query is still blocked.
            for (int i = 0; i < 200 && asked.isEmpty(); i++) {
                Thread.sleep(10);
            }
            filter.performFiltering("new");
            // Releasing the latch lets both calls finish. Both terms must be recorded in the order
            // typed, which shows "new" was not dropped while "ne" was pending.
            answer.countDown();
            for (int i = 0; i < 200 && asked.size() < 2; i++) {
                Thread.sleep(10);
            }
            assertEquals(Arrays.asList("ne", "new"), asked);
        } finally {
            Field instance = AppDatabase.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            database.close();
        }
    }
}
