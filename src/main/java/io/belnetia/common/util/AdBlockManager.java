/*
 * Keeps one process-wide block list and counter: loadBlockList restores the on/off switch and the
 * count from the preferences, then reads the host list on an I/O thread, and shouldBlock is asked
 * for each request URL; on a match the caller answers with getBlockedResponse. Until the list has
 * been read the set is empty, so nothing is blocked. The whole set is replaced in one volatile
 * write, so readers see either the empty set or the full list.
 */
package io.belnetia.common.util;

import android.content.Context;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import io.belnetia.R;
import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.HttpUrl;

/**
 * Blocks the requests of the pages to the hosts of the block list (res/raw/ad_block_hosts, one host a line)
 * and counts them.
 */
public class AdBlockManager {
    private static final String TAG = "AdBlockManager";
    private static final String KEY_ENABLED = "ad_block_enabled";
    private static final String KEY_BLOCKED_COUNT = "ad_block_count";

    private static final AdBlockManager instance = new AdBlockManager();

    /**
     * Swapped as a whole once the list is read, never changed in place; shouldBlock takes one
     * reference to it per call.
     */
    private volatile Set<String> blockedHosts = Collections.emptySet();
    private volatile boolean enabled = true;
    private final AtomicInteger blockedCount = new AtomicInteger();
    /**
     * Application context set by loadBlockList; while it is null the blocked count is kept in
     * memory only.
     */
    private Context context;

    public static AdBlockManager getInstance() {
        return instance;
    }

    public void loadBlockList(Context context) {
        this.context = context.getApplicationContext();
        // The stored settings are read on the calling thread; only the raw host file is read in
        // the background.
        enabled = PreferenceStore.getBooleanOrDefault(this.context, KEY_ENABLED, true);
        blockedCount.set(PreferenceStore.getIntOrDefault(this.context, KEY_BLOCKED_COUNT, 0));
        Completable.fromAction(() -> blockedHosts = readHosts(this.context))
                .subscribeOn(Schedulers.io())
                .subscribe(() -> Log.i(TAG, blockedHosts.size() + " hosts"), e -> Log.e(TAG, "block list", e));
    }

    private static Set<String> readHosts(Context context) throws IOException {
        Set<String> hosts = new HashSet<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.ad_block_hosts), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Trimmed and lowercased, so "Ads.Host " and "ads.host" become one entry; blank
                // lines and lines starting with # are skipped.
                line = line.trim().toLowerCase();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    hosts.add(line);
                }
            }
        }
        return hosts;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(Context context, boolean enabled) {
        this.enabled = enabled;
        PreferenceStore.putBoolean(context, KEY_ENABLED, enabled);
    }

    public boolean shouldBlock(String url) {
        if (!enabled || url == null) {
            return false;
        }
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            return false;
        }
        Set<String> hosts = blockedHosts;
        // Walks from the full host to ever shorter parents: for a.b.c it checks a.b.c, then b.c,
        // then c, so a listed parent also blocks all its subdomains.
        for (String host = httpUrl.host(); ; host = host.substring(host.indexOf('.') + 1)) {
            if (hosts.contains(host)) {
                int count = blockedCount.incrementAndGet();
                if (context != null) {
                    // Each block writes the new total, so the count survives a restart once a
                    // context is set.
                    PreferenceStore.putInt(context, KEY_BLOCKED_COUNT, count);
                }
                return true;
            }
            // A host without a dot is the last suffix; past it the substring step would return the
            // same string forever.
            if (host.indexOf('.') < 0) {
                return false;
            }
        }
    }

    public WebResourceResponse getBlockedResponse() {
        // A new empty plain-text body on each call, so the page gets an answer with no content for
        // the blocked resource instead of a network error.
        return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
    }

    public int getBlockedCount() {
        return blockedCount.get();
    }
}
