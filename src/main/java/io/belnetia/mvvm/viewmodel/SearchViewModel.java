package io.belnetia.mvvm.viewmodel;

import android.app.Application;

import com.StringDecoder;

import io.c.b_2;
import io.c.m;
import io.belnetia.common.util.ProxyManager;
import io.belnetia.db.AppDatabase;
import io.belnetia.db.entity.HistoryRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchViewModel extends cn.uc.android.lib.valuebinding.b.a_2 {

    public static final String historyKey = StringDecoder.decode(new byte[]{}, "");

    private io.c.b.c subscription;
    private List<HistoryRecord> history = new ArrayList<>();
    private List<HistoryRecord> pending = new ArrayList<>();

    public SearchViewModel(Application application) {
        super(application);
    }

    /**
     * Observe all history records. Call cancelLoad() to stop observing.
     */
    public void loadHistory() {
        subscription = AppDatabase.getInstance(b().getApplicationContext())
                .recordDao().observeAll()
                .b(io.c.h.a_2.b())
                .a(io.c.a.b.a_2.a())
                .a(this::postHistory);
    }

    /**
     * Store the loaded history and publish it.
     *
     * @param changes the loaded records.
     */
    private void postHistory(List<HistoryRecord> changes) {
        history = changes;
        a(historyKey, changes);
    }

    /**
     * Cancel the current history subscription.
     */
    public void cancelLoad() {
        if (subscription != null && !subscription.b()) {
            subscription.a();
        }
    }

    /**
     * Extracts the host part of the given address and, if it is accepted,
     * stores it in the history.
     */
    public boolean findBinding(String url) {
        if (url == null) {
            return false;
        }

        String im = url.toLowerCase();

        if (im.contains(StringDecoder.decode(new byte[]{}, ""))) {
            String filterString = im.replaceAll(StringDecoder.decode(new byte[]{}, ""), "");

            int start = filterString.indexOf('/');
            if (start != -1) {
                filterString = filterString.substring(0, start);
            }

            start = filterString.indexOf('@');
            if (start != -1) {
                filterString = filterString.substring(start + 1);
            }

            Pattern pattern = Pattern.compile(StringDecoder.decode(new byte[]{}, ""));
            Matcher matcher = pattern.matcher(filterString);
            if (matcher.matches() && !filterString.contains(StringDecoder.decode(new byte[]{}, ""))) {
                if (filterString.length() > 3) {
                    HistoryRecord defer = HistoryRecord.create(filterString);

                    m.a(1)
                            .b(io.c.h.a_2.b())
                            .a((io.c.d.f<Integer>) i -> storeEntry(defer, i))
                            .a(io.c.a.b.a_2.a())
                            .b(() -> prependEntry(defer))
                            .d();

                    return true;
                }
            }
        }

        return false;
    }

    private void storeEntry(HistoryRecord deferred, Integer s) {
        deferred.id = AppDatabase.getInstance(b().getApplicationContext())
                .recordDao().insert(deferred);

        ProxyManager.getInstance().addProxyHost(deferred.url);
        ProxyManager.getInstance().sendRelayMessage(StringDecoder.decode(new byte[]{}, ""), deferred.url);
    }

    private void prependEntry(HistoryRecord deferred) {
        history.add(0, deferred);
        a(historyKey, cn.uc.android.lib.valuebinding.a.a_2.a(0, deferred));
    }

    /**
     * delete all marked
     */
    public void deleteSelected() {
        if (!pending.isEmpty()) {
            b_2.a(this::deleteMarked)
                    .b(io.c.h.a_2.b())
                    .b();

            history.removeAll(pending);
            a(historyKey, history);
        }
    }

    private void deleteMarked() {
        AppDatabase.getInstance(b().getApplicationContext())
                .recordDao().delete(pending);

        for (HistoryRecord record : pending) {
            ProxyManager.getInstance().removeProxyHost(record.url);
        }

        pending.clear();
    }

    /**
     * mark one binding item to be deleted
     */
    public void markForDeletion(HistoryRecord record) {
        pending.add(record);
        a(historyKey, cn.uc.android.lib.valuebinding.a.a_2.a(4, record));
    }

    public boolean isMarked(HistoryRecord record) {
        return pending.contains(record);
    }

    public void unmark(HistoryRecord record) {
        pending.remove(record);
        a(historyKey, cn.uc.android.lib.valuebinding.a.a_2.a(4, record));
    }

    /**
     * mark all items to be deleted
     */
    public void markAll() {
        pending.addAll(history);
        a(historyKey, history);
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
