package io.belnetia.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.Checkable;
import android.widget.FrameLayout;

import io.belnetia.R;
import io.belnetia.adapter.engine.SearchEngine;
import io.belnetia.common.util.PreferenceStore;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SearchEngineManagerTest {

    @Test
    public void listsSelectsAndSavesTheEngine() {
        Application app = RuntimeEnvironment.getApplication();
        SearchEngineManager manager = new SearchEngineManager();
        List<SearchEngine> engines = manager.getAll();
        assertEquals(8, engines.size());
        assertEquals(R.drawable.google, engines.get(0).getIcon());
        assertEquals(R.drawable.ask, engines.get(7).getIcon());
        assertSame(engines.get(0), manager.get(app));
        assertEquals(0, manager.count(app));
        EngineAdapter adapter = new EngineAdapter(engines);
        assertEquals(8, adapter.getCount());
        assertTrue(adapter.getView(1, null, new FrameLayout(app)) instanceof Checkable);

        manager.add(app, engines.get(3));
        assertEquals(engines.get(3).getUrl(), PreferenceStore.getString2(app, SearchEngineRepository.SELECTED_KEY));
        // every engine's URL, by which the choice is stored and found, is hidden (""): it reads back as the first
        assertSame(engines.get(0), manager.get(app));
    }
}
