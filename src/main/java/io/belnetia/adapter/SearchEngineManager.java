package io.belnetia.adapter;

import android.content.Context;

import io.belnetia.adapter.engine.SearchEngine;

import java.util.List;

/**
 * {@link SearchEngineRepository} under the names the main view model calls.
 */
public class SearchEngineManager extends SearchEngineRepository {

    public void add(Context context, SearchEngine engine) {
        setSelected(context, engine);
    }

    public List<SearchEngine> getAll() {
        return getEngines();
    }

    public int count(Context context) {
        return getSelectedIndex(context);
    }

    public SearchEngine get(Context context) {
        return getSelected(context);
    }
}
