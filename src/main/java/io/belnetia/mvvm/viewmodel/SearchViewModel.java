/*
 * Keeps a history of domains in memory, in step with the database and with ProxyManager, and
 * publishes every change under historyKey. loadHistory replaces the in-memory list each time the
 * database emits. addDomain extracts and checks a host, then stores it and registers it with
 * ProxyManager on an IO thread before prepending it on the main thread. Deletion is two-step:
 * records are marked into pending, then deleteSelected drops them from the in-memory list at once
 * and from the database and ProxyManager in the background.
 */
package io.belnetia.mvvm.viewmodel;

import android.app.Application;

import com.StringDecoder;

import cn.uc.android.lib.valuebinding.binder.DataChange;
import cn.uc.android.lib.valuebinding.viewmodel.ApplicationBinding;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.belnetia.common.util.ProxyManager;
import io.belnetia.db.AppDatabase;
import io.belnetia.db.entity.HistoryRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchViewModel extends ApplicationBinding {

    public static final String historyKey = StringDecoder.decode(new byte[]{}, "");

    /**
     * Only the latest loadHistory subscription is kept, which is what cancelLoad disposes.
     */
    private Disposable subscription;
    private List<HistoryRecord> history = new ArrayList<>();
    private List<HistoryRecord> pending = new ArrayList<>();

    public SearchViewModel(Application application) {
        super(application);
    }

    /**
     * Observe all history records. Call cancelLoad() to stop observing.
     */
    public void loadHistory() {
        subscription = AppDatabase.getInstance(getApplication().getApplicationContext())
                .recordDao().observeAll()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::postHistory);
    }

    /**
     * Store the loaded history and publish it.
     *
     * @param changes the loaded records.
     */
    private void postHistory(List<HistoryRecord> changes) {
        // The emitted list replaces the held one, so later prepends and removals act on what the
        // database last delivered.
        history = changes;
        dispatch(historyKey, changes);
    }

    /**
     * Cancel the current history subscription.
     */
    public void cancelLoad() {
        // The guard makes calling this before loadHistory, or twice, do nothing.
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
    }

    /**
     * Extracts the host part of the given address and, if it is accepted,
     * stores it in the history.
     */
    public boolean addDomain(String url) {
        if (url == null) {
            return false;
        }

        // Lowercased once so the decoded checks below match regardless of case.
        String address = url.toLowerCase();

        if (address.contains(StringDecoder.decode(new byte[]{}, ""))) {
            // Every match of a decoded regular expression is stripped before the host is cut out.
            String host = address.replaceAll(StringDecoder.decode(new byte[]{}, ""), "");

            // Drops everything from the first slash, e.g. "a.com/path" becomes "a.com".
            int start = host.indexOf('/');
            if (start != -1) {
                host = host.substring(0, start);
            }

            start = host.indexOf('@');
            if (start != -1) {
                host = host.substring(start + 1);
            }

            Pattern pattern = Pattern.compile(StringDecoder.decode(new byte[]{}, ""));
            Matcher matcher = pattern.matcher(host);
            if (matcher.matches() && !host.contains(StringDecoder.decode(new byte[]{}, ""))) {
                // Hosts of three characters or fewer are rejected even when they pass the pattern.
                if (host.length() > 3) {
                    HistoryRecord record = HistoryRecord.create(host);

                    // The insert and proxy update run on an IO thread, and only after they
                    // complete is the record prepended on the main thread, by which time its id
                    // has been set.
                    Observable.just(1)
                            .subscribeOn(Schedulers.io())
                            .doOnNext(i -> storeEntry(record, i))
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnComplete(() -> prependEntry(record))
                            .subscribe();

                    // Returns true once the work is scheduled, before the record is actually
                    // stored.
                    return true;
                }
            }
        }

        return false;
    }

    private void storeEntry(HistoryRecord record, Integer s) {
        // The id returned by the insert is written back onto the record, so the object later
        // prepended to history carries its database id.
        record.id = AppDatabase.getInstance(getApplication().getApplicationContext())
                .recordDao().insert(record);

        ProxyManager.getInstance().addProxyHost(record.url);
        ProxyManager.getInstance().sendRelayMessage(StringDecoder.decode(new byte[]{}, ""), record.url);
    }

    private void prependEntry(HistoryRecord record) {
        // Index 0 puts the newest domain first.
        history.add(0, record);
        dispatch(historyKey, DataChange.of(0, record));
    }

    /**
     * delete all marked
     */
    public void deleteSelected() {
        if (!pending.isEmpty()) {
            // Pending is copied before clearing so the background delete keeps its own list.
            List<HistoryRecord> marked = new ArrayList<>(pending);
            pending.clear();
            Completable.fromAction(() -> deleteMarked(marked))
                    .subscribeOn(Schedulers.io())
                    .subscribe();

            // The in-memory list is updated immediately, without waiting for the database delete,
            // and republished in full.
            history.removeAll(marked);
            dispatch(historyKey, history);
        }
    }

    private void deleteMarked(List<HistoryRecord> marked) {
        AppDatabase.getInstance(getApplication().getApplicationContext())
                .recordDao().delete(marked);

        for (HistoryRecord record : marked) {
            // Each deleted host is also removed from ProxyManager, matching the addProxyHost call
            // in storeEntry.
            ProxyManager.getInstance().removeProxyHost(record.url);
        }
    }

    /**
     * mark one binding item to be deleted
     */
    public void markForDeletion(HistoryRecord record) {
        // No duplicate check is made, so marking the same record twice adds it twice and
        // getMarkedCount counts both.
        pending.add(record);
        dispatch(historyKey, DataChange.of(4, record));
    }

    public void clearSelection() {
        pending.clear();
        // Republishes the whole list so rows can drop their marked state.
        dispatch(historyKey, history);
    }

    public boolean isMarked(HistoryRecord record) {
        // Marked state lives only in pending and is found through HistoryRecord's equals.
        return pending.contains(record);
    }

    public void unmark(HistoryRecord record) {
        pending.remove(record);
        dispatch(historyKey, DataChange.of(4, record));
    }

    /**
     * mark all items to be deleted
     */
    public void markAll() {
        // Appends all of history to pending without clearing it first.
        pending.addAll(history);
        dispatch(historyKey, history);
    }

    /**
     * @return the number of items marked to be deleted
     */
    public int getMarkedCount() {
        return pending.size();
    }

    public int getHistoryCount() {
        return history.size();
    }
}
