/*
 * ListAdapter for the search-engine picker dialog. Each row uses the platform single-choice item
 * layout and shows the engine's name with its icon at the left.
 */
package io.belnetia.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.belnetia.adapter.engine.SearchEngine;

import java.util.List;

/**
 * The search engines as rows of a single-choice dialog: icon and name.
 */
public class EngineAdapter extends BaseAdapter {

    private final List<SearchEngine> engines;

    public EngineAdapter(List<SearchEngine> engines) {
        this.engines = engines;
    }

    @Override
    public int getCount() {
        return engines.size();
    }

    @Override
    public Object getItem(int position) {
        return engines.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id stays valid only while the list order does.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused; only when there is none is a new row inflated. The cast relies
        // on that layout's root being a TextView.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.select_dialog_singlechoice, parent, false));
        SearchEngine engine = engines.get(position);
        view.setText(engine.getName());
        // A resource id of 0 means no drawable, so only the left side gets an icon, drawn at its
        // intrinsic size.
        view.setCompoundDrawablesWithIntrinsicBounds(engine.getIcon(), 0, 0, 0);
        return view;
    }
}
