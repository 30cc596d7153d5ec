/*
 * Stores pages for a fixed set of social sites and a per-host visit history in AppDatabase.
 * syncIcons runs on an RxJava IO thread and inserts a page entry for each site host not yet listed
 * in a tracked preference string, then records those hosts there. recordVisit saves a Cover, trims
 * stored covers, and creates or updates a page entry keyed by the visited URL's scheme and host,
 * skipping known social hosts.
 */
package io.belnetia.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.belnetia.R;
import io.belnetia.db.AppDatabase;
import io.belnetia.db.PageEntryDao;
import io.belnetia.db.entity.Cover;
import io.belnetia.db.entity.PageEntry;

import java.util.List;

import okhttp3.HttpUrl;

public class SocialLinks {

    public static final String tag = com.StringDecoder.decode(new byte[]{}, "");

    /**
     * Parallel to socialHosts and socialTitles: index i in all three describes one site, so the
     * arrays must keep the same length and order.
     */
    public static final int[] socialIconIds = {
            R.drawable.ic_facebook,
            R.drawable.instagram,
            R.drawable.dailymotion_ic,
            R.drawable.vimeo
    };

    public static final String[] socialHosts = {
            com.StringDecoder.decode(new byte[]{}, ""),
            com.StringDecoder.decode(new byte[]{}, ""),
            com.StringDecoder.decode(new byte[]{}, ""),
            com.StringDecoder.decode(new byte[]{}, "")
    };

    public static final String[] socialTitles = {
            com.StringDecoder.decode(new byte[]{}, ""),
            com.StringDecoder.decode(new byte[]{}, ""),
            com.StringDecoder.decode(new byte[]{}, ""),
            com.StringDecoder.decode(new byte[]{}, "")
    };

    public static void syncIcons(final Context context) {
        // The work runs on the io scheduler, so syncIcons returns before any entry is written.
        io.reactivex.Completable.fromAction(new io.reactivex.functions.Action() {
            @Override
            public void run() {
                // The tracked value is one string of hosts joined by a separator, and the check is
                // a substring test, so a host contained in an already tracked one counts as
                // present.
                String tracked = PreferenceStore.getStringOrDefault(context,
                        com.StringDecoder.decode(new byte[]{}, ""), "");
                String updated = tracked;
                for (int i = 0; i < socialHosts.length; i++) {
                    String host = socialHosts[i];
                    if (!tracked.contains(host)) {
                        String title = socialTitles[i];

                        // A host whose icon fails to decode is neither inserted nor tracked, so
                        // the next sync tries it again.
                        Bitmap icon = loadIcon(context, socialIconIds[i]);
                        if (icon == null) {
                            continue;
                        }

                        // The last argument is i + 1, so the first host gets 1 and the fourth gets
                        // 4.
                        PageEntry socialPage = new PageEntry(
                                title, host, icon, i + 1);
                        AppDatabase.getInstance(context).pageEntryDao().insertRecord(socialPage);

                        updated += com.StringDecoder.decode(new byte[]{}, "") + host;
                    }
                }
                // The preference is written only when at least one host was added.
                if (!tracked.equals(updated)) {
                    PreferenceStore.putString(context,
                            com.StringDecoder.decode(new byte[]{}, ""), updated);
                }
            }
        })
        .subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe();
    }

    private static Bitmap loadIcon(Context context, int resId) {
        try {
            // decodeResource returns null when the resource cannot be decoded; that and a caught
            // exception both give null.
            return BitmapFactory.decodeResource(context.getResources(), resId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Saves the cover only; unlike recordVisit it neither trims covers nor touches page entries.
     */
    public static void insertLink(Context context, Cover cover) {
        if (context == null || cover == null) {
            return;
        }

        AppDatabase database = AppDatabase.getInstance(context);
        database.itemDao().insert(cover);
    }

    public static void recordVisit(Context context, Cover cover) {
        if (context == null || cover == null) {
            return;
        }

        final AppDatabase database = AppDatabase.getInstance(context);

        // The new cover is inserted before trimming, so it takes part in the loadTop(50) query.
        database.itemDao().insert(cover);

        // Every Cover that loadTop(50) emits is deleted when the list is non-empty, so that query
        // alone decides which covers remain.
        database.itemDao().loadTop(50)
                .subscribe(new io.reactivex.functions.Consumer() {
                    @Override
                    public void accept(Object covers) {
                        deleteLinks((List<Cover>) covers);
                    }

                    public void deleteLinks(List<Cover> covers) {
                        if (!covers.isEmpty()) {
                            database.itemDao().deleteAll(covers);
                        }
                    }
                });

        PageEntryDao historyDao = database.pageEntryDao();

        // cover.title is parsed as a URL; unparsable text ends the method with the cover saved but
        // no page entry.
        HttpUrl url = HttpUrl.parse(cover.title);
        // isKnownHost tests whether the visited host is contained in a social host string.
        if (url == null || isKnownHost(url.host()))
            return;

        // Scheme and host form the key, so different paths on the same host share one entry, and
        // http and https visits give two.
        String key = url.scheme() + com.StringDecoder.decode(new byte[]{}, "") + url.host();

        PageEntry historyPage = historyDao.findRecord(key);
        if (historyPage == null) {
            String subtitle = resolveTitle(context, cover, url);
            // A new entry gets the derived subtitle and the cover image.
            historyPage = new PageEntry(key, subtitle, cover.cover);

        } else if (historyPage.status == 0){
            // Update
            historyPage.version++;
            historyPage.subtitle = resolveTitle(context, cover, url);
            historyPage.timestamp = System.currentTimeMillis();

            // An existing image is kept; only a missing one is filled from the cover.
            if (historyPage.image == null)
                if (cover.cover != null)
                    historyPage.image = cover.cover;
        }
        historyDao.insertRecord(historyPage);
    }

    /**
     * Returns true when host appears inside any entry of socialHosts.
     */
    private static boolean isKnownHost(String host) {
        for (String socialHost : socialHosts) {
            if (socialHost.contains(host)) {
                return true;
            }
        }
        return false;
    }

    private static String resolveTitle(Context context, Cover cover, HttpUrl url) {
        String title;

        // Hosts equal to the loadToken value get a fixed title; others get the host with every
        // regex match removed, replaced by cover.url when the url is no longer than that.
        if (!url.host().equals(UserAgentUtils.loadToken(context))) {
            title = url.host().replaceAll(
                    com.StringDecoder.decode(new byte[]{}, ""), "");
            // Example: a 5-character url against a 10-character stripped host yields the url as
            // title; cover.url must be non-null here.
            if (cover.url.length() <= title.length()) {
                title = cover.url;
            }
        } else {
            title = com.StringDecoder.decode(new byte[]{}, "");
        }
        return title;
    }
}
