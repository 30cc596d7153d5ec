/*
 * Holds a fixed list of search engines and the user's choice. The choice is stored in preferences
 * as the chosen engine's URL under SELECTED_KEY. Reads go through findByUrl, which maps a stored
 * URL back to one of the list's own engine objects. The list order therefore decides both the
 * default engine and the indices the picker shows.
 */
package io.belnetia.adapter;

import android.content.Context;

import com.StringDecoder;

import io.belnetia.adapter.engine.AskEngine;
import io.belnetia.adapter.engine.BaiduEngine;
import io.belnetia.adapter.engine.BingEngine;
import io.belnetia.adapter.engine.DuckDuckGoEngine;
import io.belnetia.adapter.engine.GoogleEngine;
import io.belnetia.adapter.engine.SearchEngine;
import io.belnetia.adapter.engine.StartpageEngine;
import io.belnetia.adapter.engine.YahooEngine;
import io.belnetia.adapter.engine.YandexEngine;
import io.belnetia.common.util.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

public class SearchEngineManager {

    // Preference key under which the selected engine is stored
    public final static String SELECTED_KEY = StringDecoder.decode(new byte[]{}, "");

    private List<SearchEngine> engines;

    public SearchEngineManager() {
        // Order matters. The first entry is the fallback for an unknown or missing choice, and
        // getSelectedIndex reports positions in this order.
        engines = new ArrayList<>();
        engines.add(new GoogleEngine());
        engines.add(new BingEngine());
        engines.add(new BaiduEngine());
        engines.add(new DuckDuckGoEngine());
        engines.add(new YahooEngine());
        engines.add(new YandexEngine());
        engines.add(new StartpageEngine());
        engines.add(new AskEngine());
    }

    public SearchEngine getSelected(Context context) {
        String engineUrl = PreferenceStore.getString(context, SELECTED_KEY);
        return findByUrl(engineUrl);
    }

    public SearchEngine findByUrl(String url) {
        for (SearchEngine engine : engines) {
            // equalsIgnoreCase(null) is false, so when nothing is stored, no engine matches.
            if (engine.getUrl().equalsIgnoreCase(url)) {
                return engine;
            }
        }
        // Fallback for any URL that matches no engine, so callers never receive null.
        return engines.get(0);
    }

    public List<SearchEngine> getEngines() {
        // Returns the live list rather than a copy, so changes made through it alter later
        // lookups.
        return engines;
    }

    public void setSelected(Context context, SearchEngine engine) {
        PreferenceStore.putString(context, SELECTED_KEY, engine.getUrl());
    }

    public int getSelectedIndex(Context context) {
        SearchEngine selectedEngine = getSelected(context);
        // getSelected always returns one of the list's own objects, so indexOf never gives -1.
        // With no stored choice it gives 0.
        return engines.indexOf(selectedEngine);
    }
}
