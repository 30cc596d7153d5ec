/*
 * Turns typed text into asynchronous suggestion queries and hands each answer to the adapter.
 * performFiltering starts a remote query on a small pool, and local, bookmark and history queries
 * on one shared single-thread scheduler. Each query is observed on the main thread and passed to
 * the adapter as its single non-null source. FilterResults.count only signals which path ran, and
 * publishResults then asks the adapter to re-merge. Each new query disposes the previous one of
 * its kind, and empty input instead clears the adapter's stored lists and shows the local source's
 * answer directly.
 */
package io.belnetia.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Filter;

import com.StringDecoder;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.belnetia.adapter.suggestion.Suggestion;
import io.belnetia.adapter.suggestion.SuggestionSource;
import io.belnetia.db.AppDatabase;
import io.belnetia.db.entity.Cover;
import io.belnetia.db.entity.Thumbnail;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SuggestionFilter extends Filter {

    private Context context;

    private SuggestionAdapter adapter;

    private SuggestionSource remoteSource;
    private SuggestionSource localSource;

    private Scheduler singleThreadScheduler;
    private Scheduler poolScheduler;

    private Disposable historyDisposable;
    private Disposable bookmarkDisposable;
    private Disposable localDisposable;
    private Disposable remoteDisposable;

    private AppDatabase database;

    public SuggestionFilter(Context context, SuggestionAdapter adapter, SuggestionSource remoteSource, SuggestionSource localSource) {
        this.singleThreadScheduler = Schedulers.from(Executors.newSingleThreadExecutor());
        // Core size 0 and a 60-second keep-alive let idle threads end, and the unbounded deque
        // queues remote tasks instead of rejecting them.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 4, 60L, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
        this.poolScheduler = Schedulers.from(executor);
        this.context = context;
        this.adapter = adapter;
        this.remoteSource = remoteSource;
        this.localSource = localSource;
        this.database = AppDatabase.getInstance(context);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults filterResults = new FilterResults();

        // The check runs on the raw text, so input made only of spaces goes on to the search path
        // with an empty term after trimming.
        if (TextUtils.isEmpty(constraint)) {
            adapter.clearInBackground();
            if (localDisposable != null) {
                localDisposable.dispose();
            }
            // This answer goes to applyDefault, which replaces the displayed list outright instead
            // of merging it with the other sources.
            localDisposable = localSource.suggest(StringDecoder.decode(new byte[]{}, "")).subscribeOn(singleThreadScheduler).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(suggestions -> applyDefault(suggestions));

            // The count carries no result size; 2 marks the empty-input path, which publishResults
            // ignores.
            filterResults.count = 2;

            return filterResults;
        }

        // All four sources receive the same term, lowercased with the device's default locale and
        // trimmed.
        String term = constraint.toString().toLowerCase(Locale.getDefault()).trim();

        // Disposing the previous subscription drops a still-running query for an older term, so
        // its late answer cannot overwrite newer results.
        if (remoteDisposable != null) {
            remoteDisposable.dispose();
        }
        remoteDisposable = remoteSource.suggest(term).subscribeOn(poolScheduler).observeOn(AndroidSchedulers.mainThread())
                .subscribe(suggestions -> applyRemote(suggestions));

        if (localDisposable != null) {
            localDisposable.dispose();
        }
        localDisposable = localSource.suggest(term).subscribeOn(singleThreadScheduler).observeOn(AndroidSchedulers.mainThread())
                .subscribe(suggestions -> applyLocal(suggestions));

        if (bookmarkDisposable != null) {
            bookmarkDisposable.dispose();
        }
        // Both database searches wrap the term between the same two decoded strings and ask for at
        // most 5 rows.
        bookmarkDisposable = database.pageDao().search(StringDecoder.decode(new byte[]{}, "") + term + StringDecoder.decode(new byte[]{}, ""), 5)
                .subscribeOn(singleThreadScheduler).observeOn(AndroidSchedulers.mainThread())
                .subscribe(thumbnails -> applyBookmarks(thumbnails));

        if (historyDisposable != null) {
            historyDisposable.dispose();
        }
        historyDisposable = database.itemDao().search(StringDecoder.decode(new byte[]{}, "") + term + StringDecoder.decode(new byte[]{}, ""), 5)
                .subscribeOn(singleThreadScheduler).observeOn(AndroidSchedulers.mainThread())
                .subscribe(covers -> applyHistory(covers));

        // 1 marks the search path; publishResults then sends an all-null update, which re-merges
        // the lists the adapter already holds while the new queries are still running.
        filterResults.count = 1;

        return filterResults;
    }

    private void applyDefault(List<Suggestion> suggestions) {
        adapter.setSuggestions(suggestions);
    }

    /**
     * Each apply method fills exactly one source argument, leaving the adapter's other stored
     * lists as they were.
     */
    private void applyRemote(List<Suggestion> suggestions) {
        adapter.updateSuggestions(null, null, suggestions, null);
    }

    private void applyLocal(List<Suggestion> suggestions) {
        adapter.updateSuggestions(null, null, null, suggestions);
    }

    private void applyBookmarks(List<Thumbnail> suggestions) {
        adapter.updateSuggestions(suggestions, null, null, null);
    }

    private void applyHistory(List<Cover> suggestions) {
        adapter.updateSuggestions(null, suggestions, null, null);
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        if (results.count == 1) {
            adapter.updateSuggestions(null, null, null, null);
        }
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        // When a row is picked, the widget puts this URL, not the title, into the text field.
        return ((Suggestion) resultValue).getUrl();
    }
}
