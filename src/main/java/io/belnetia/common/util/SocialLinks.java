package io.belnetia.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.c.b_2;
import io.belnetia.R;
import io.belnetia.db.AppDatabase;
import io.belnetia.db.RecordDao2;
import io.belnetia.db.entity.Cover;
import io.belnetia.db.entity.PageEntry;

import java.util.List;

import okhttp3.s;

public class SocialLinks {

    public static final String tag = com.StringDecoder.decode(new byte[]{}, "");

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
        b_2.a(new io.c.d.a_2() {
            @Override
            public void run() {
                String tracked = PreferenceStore.getStringOrDefault(context,
                        com.StringDecoder.decode(new byte[]{}, ""), "");
                String updated = tracked;
                for (int i = 0; i < socialHosts.length; i++) {
                    String host = socialHosts[i];
                    if (!tracked.contains(host)) {
                        String title = socialTitles[i];

                        Bitmap icon = loadIcon(context, socialIconIds[i]);
                        if (icon == null) {
                            continue;
                        }

                        PageEntry socialPage = new PageEntry(
                                title, host, icon, i + 1);
                        AppDatabase.getInstance(context).historyDao().insertRecord(socialPage);

                        updated += com.StringDecoder.decode(new byte[]{}, "") + host;
                    }
                }
                if (!tracked.equals(updated)) {
                    PreferenceStore.putString(context,
                            com.StringDecoder.decode(new byte[]{}, ""), updated);
                }
            }
        })
        .b(io.c.h.a_2.b()).b();
    }

    private static Bitmap loadIcon(Context context, int resId) {
        try {
            return BitmapFactory.decodeResource(context.getResources(), resId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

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

        database.itemDao().insert(cover);

        database.itemDao().loadTop(50)
                .a(new io.c.d.f() {
                    @Override
                    public void accept(Object cvs) {
                        insertTopLinks((List<Cover>) cvs);
                    }

                    public void insertTopLinks(List<Cover> caches) {
                        if (!caches.isEmpty()) {
                            database.itemDao().insertAll(caches);
                        }
                    }
                });

        RecordDao2 historyDao = database.historyDao();

        s url = s.e(cover.title);
        if (url == null || isKnownHost(url.g()))
            return;

        String key = url.c() + com.StringDecoder.decode(new byte[]{}, "") + url.g();

        PageEntry historyPage = historyDao.findRecord(key);
        if (historyPage == null) {
            String subtitle = resolveTitle(context, cover, url);
            historyPage = new PageEntry(key, subtitle, cover.cover);

        } else if (historyPage.status == 0){
            // Update
            historyPage.version++;
            historyPage.subtitle = resolveTitle(context, cover, url);
            historyPage.timestamp = System.currentTimeMillis();

            if (historyPage.image == null)
                if (cover.cover != null)
                    historyPage.image = cover.cover;
        }
        historyDao.insertRecord(historyPage);
    }

    private static boolean isKnownHost(String host) {
        for (String socialTitle : socialTitles) {
            if (socialTitle.contains(host)) {
                return true;
            }
        }
        return false;
    }

    private static String resolveTitle(Context context, Cover cover, s url) {
        String title;

        if (!url.g().equals(UserAgentUtils.loadToken(context))) {
            title = url.g().replaceAll(
                    com.StringDecoder.decode(new byte[]{}, ""), "");
            if (cover.url.length() <= title.length()) {
                title = cover.url;
            }
        } else {
            title = com.StringDecoder.decode(new byte[]{}, "");
        }
        return title;
    }
}
