/*
 * Supplies suggestion rows (icon, title, URL) to a filtering list widget. The paired
 * SuggestionFilter pushes answers from four sources (bookmarks, history, remote and local
 * suggestions) into updateSuggestions. That method merges the latest list from each source into at
 * most five entries, sorts them by icon and publishes them to the displayed list on the main
 * thread. After construction, the per-source lists are shared state changed only on one
 * single-thread scheduler, so merges and clears run one at a time in submission order.
 * setSuggestions skips merging and shows a given list directly.
 */
package io.belnetia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.belnetia.R;
import io.belnetia.adapter.suggestion.JsonSuggestionProvider;
import io.belnetia.adapter.suggestion.LocalSuggestionProvider;
import io.belnetia.adapter.suggestion.Suggestion;
import io.belnetia.common.factory.ItemListProvider;
import io.belnetia.db.entity.Cover;
import io.belnetia.db.entity.Thumbnail;
import io.belnetia.pojo.item.BaseItem;
import io.belnetia.pojo.item.BookmarkItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;

public class SuggestionAdapter extends BaseAdapter implements Filterable {


    private SuggestionFilter filter;

    private Context context;

    /**
     * The list the widget reads through getCount, getItem and getView; it is only refilled in
     * place and never reassigned, so its reference stays valid.
     */
    private List<Suggestion> suggestions = new ArrayList<>(5);
    /**
     * Latest result per source; each keeps its contents until a new non-null list for that source
     * arrives or clearLists runs.
     */
    private List<Suggestion> historySuggestions = new ArrayList<>(5);
    private List<Suggestion> bookmarkSuggestions = new ArrayList<>(5);
    private List<Suggestion> remoteSuggestions = new ArrayList<>(5);
    private List<Suggestion> localSuggestions = new ArrayList<>();

    /**
     * One worker thread for all merges and clears, so two background tasks never touch the four
     * source lists at once.
     */
    private Scheduler scheduler;

    private Comparator<Suggestion> comparator;

    public SuggestionAdapter(Context context) {
        this.context = context;
        this.comparator = new Comparator<Suggestion>() {
            @Override
            public int compare(Suggestion first, Suggestion second) {
                return compareSuggestions(first, second);
            }
        };
        filter = new SuggestionFilter(context, this, new JsonSuggestionProvider(context),
                new LocalSuggestionProvider(context));
        scheduler = Schedulers.from(Executors.newSingleThreadExecutor());

        // Seeds the local source from recent items, keeping only bookmark entries, so a merge that
        // runs before any local query already has local entries.
        List<BaseItem> list = ItemListProvider.getRecentItems(context);

        for (int i = 0; i < list.size(); i++) {

            BaseItem item = list.get(i);

            if (item instanceof BookmarkItem) {
                BookmarkItem bookmarkItem = (BookmarkItem) item;
                localSuggestions.add(new Suggestion(bookmarkItem.getTitle(), item.getUrl(), bookmarkItem.getIconResId()));
            }
        }
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public Object getItem(int position) {
        return suggestions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A row view is inflated only when none is offered for recycling; its holder is stored as
        // the tag so reused views skip the child lookups.
        if (convertView == null) {

            convertView = LayoutInflater.from(context).inflate(R.layout.layout_suggestion_item, parent, false);

            holder = new ViewHolder(convertView);

            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        Suggestion suggestion = suggestions.get(position);

        holder.title.setText(suggestion.getTitle());
        holder.icon.setImageResource(suggestion.getIconResId());
        holder.url.setText(suggestion.getUrl());

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Shows the given list as it is, without merging or sorting; the entries are copied into the
     * displayed list, so later additions or removals on the argument do not change what is shown.
     */
    public void setSuggestions(List<Suggestion> suggestions) {
        this.suggestions.clear();
        this.suggestions.addAll(suggestions);
        notifyDataSetChanged();
    }

    public void clearInBackground() {

        // Queued on the same scheduler as merges, so a clear submitted before an update finishes
        // before that update reads the lists.
        Completable.fromAction(() -> clearLists()).subscribeOn(scheduler).subscribe();
    }

    private void clearLists() {
        bookmarkSuggestions.clear();
        historySuggestions.clear();
        remoteSuggestions.clear();
        localSuggestions.clear();
    }

    public void updateSuggestions(List<Thumbnail> bookmarks, List<Cover> history, List<Suggestion> remote, List<Suggestion> local) {

        // A null argument leaves that source's stored list untouched, and passing all nulls
        // re-merges the current lists. The merge runs on the worker thread and its result is
        // applied on the main thread, where the widget is notified.
        Single.create((SingleOnSubscribe<List<Suggestion>>) emitter -> buildSuggestions(bookmarks, history, remote, local, emitter))
                .subscribeOn(scheduler).observeOn(AndroidSchedulers.mainThread()).subscribe(list -> replaceSuggestions(list));
    }

    // Takes one entry from each source in turn (local first) until five are collected
    private void buildSuggestions(List<Thumbnail> bookmarks, List<Cover> history, List<Suggestion> remote, List<Suggestion> local, SingleEmitter<List<Suggestion>> emitter) {

        final List<Suggestion> merged = new ArrayList<>();

        // Bookmarks receive the bookmark icon here and history entries the history icon below;
        // that icon later decides their place in the sort.
        if (bookmarks != null) {

            bookmarkSuggestions.clear();

            for (Thumbnail bookmark : bookmarks) {
                bookmarkSuggestions.add(new Suggestion(bookmark.title, bookmark.url, R.drawable.ic_bookmark_border_black_24dp));
            }
        }

        if (history != null) {

            historySuggestions.clear();

            for (Cover visit : history) {
                historySuggestions.add(new Suggestion(visit.url, visit.title, R.drawable.ic_history_black_24dp));
            }
        }

        if (remote != null) {
            remoteSuggestions.clear();
            remoteSuggestions.addAll(remote);
        }

        if (local != null) {
            localSuggestions.clear();
            localSuggestions.addAll(local);
        }

        Iterator<Suggestion> bookmarksIterator = bookmarkSuggestions.iterator();
        Iterator<Suggestion> historyIterator = historySuggestions.iterator();
        Iterator<Suggestion> remoteIterator = remoteSuggestions.iterator();
        Iterator<Suggestion> localIterator = localSuggestions.iterator();

        // For example, with three local, no bookmark, four remote and two history entries: round
        // one adds local 1, remote 1 and history 1; round two adds local 2 and remote 2, reaching
        // five, so history 2 is skipped. The local add needs no size check because a round only
        // starts below five.
        while (merged.size() < 5 && (bookmarksIterator.hasNext() || historyIterator.hasNext() || remoteIterator.hasNext() || localIterator.hasNext())) {

            if (localIterator.hasNext()) {
                merged.add(localIterator.next());
            }
            if (bookmarksIterator.hasNext() && merged.size() < 5) {
                merged.add(bookmarksIterator.next());
            }
            if (remoteIterator.hasNext() && merged.size() < 5) {
                merged.add(remoteIterator.next());
            }
            if (historyIterator.hasNext() && merged.size() < 5) {
                merged.add(historyIterator.next());
            }
        }

        // The sort is stable, so entries with the same icon keep the round-robin order above; the
        // emitter then delivers the list to replaceSuggestions.
        Collections.sort(merged, comparator);

        emitter.onSuccess(merged);
    }

    private void replaceSuggestions(List<Suggestion> list) {

        // The identity check guards against being handed the displayed list itself, which clear
        // would empty before addAll could copy from it.
        if (suggestions != list) {
            suggestions.clear();
            suggestions.addAll(list);
            notifyDataSetChanged();
        }
    }

    /**
     * Holds the icon, title and URL views of one row so getView can bind without searching the
     * view tree each time.
     */
    private static class ViewHolder {

        ImageView icon;
        TextView title;
        TextView url;

        public ViewHolder(View view) {
            icon = view.findViewById(R.id.iv_icon);
            title = view.findViewById(R.id.tv_title);
            url = view.findViewById(R.id.tv_url);
        }
    }

    // Orders by icon: bookmarks, then history, then search entries, then the rest, the stored sites last
    private static int compareSuggestions(Suggestion suggestion1, Suggestion suggestion2) {

        // Example: a star entry against a search entry passes the bookmark and history checks,
        // then suggestion2 matches the search icon and 1 is returned, placing the star after it.
        // Two icons outside the listed ones compare equal.
        if (suggestion1.getIconResId() == suggestion2.getIconResId()) {
            return 0;
        }
        if (suggestion1.getIconResId() == R.drawable.ic_bookmark_border_black_24dp) {
            return -1;
        }
        if (suggestion2.getIconResId() == R.drawable.ic_bookmark_border_black_24dp) {
            return 1;
        }
        if (suggestion1.getIconResId() == R.drawable.ic_history_black_24dp) {
            return -1;
        }
        if (suggestion2.getIconResId() == R.drawable.ic_history_black_24dp) {
            return 1;
        }
        if (suggestion1.getIconResId() == R.drawable.fm_ic_search) {
            return -1;
        }
        if (suggestion2.getIconResId() == R.drawable.fm_ic_search) {
            return 1;
        }
        if (suggestion1.getIconResId() == R.drawable.ic_star_border_black_24dp) {
            return 1;
        }
        if (suggestion2.getIconResId() == R.drawable.ic_star_border_black_24dp) {
            return -1;
        }

        return 0;
    }
}
