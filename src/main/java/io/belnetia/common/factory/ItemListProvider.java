/*
 * Static builders of URL-bar suggestion lists. Each call returns a fresh list that the caller may
 * modify.
 */
package io.belnetia.common.factory;

import android.content.Context;

import io.belnetia.common.util.SocialLinks;
import io.belnetia.pojo.item.BaseItem;
import io.belnetia.pojo.item.BookmarkItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The built-in site lists that the URL bar suggests from. The recent sites are the social sites that
 * {@link SocialLinks} also puts on the home page; the app ships no download or favourite sites.
 */
public class ItemListProvider {

    public static List<BaseItem> getRecentItems(Context context) {
        List<BaseItem> items = new ArrayList<>();
        // The three SocialLinks arrays are parallel: entry i of the titles, hosts and icon ids
        // forms one bookmark. The titles and icon arrays must therefore be at least as long as
        // socialHosts. For example, two hosts give two BookmarkItems, in the arrays' order.
        for (int i = 0; i < SocialLinks.socialHosts.length; i++) {
            items.add(new BookmarkItem(SocialLinks.socialTitles[i], SocialLinks.socialHosts[i],
                    SocialLinks.socialIconIds[i]));
        }
        return items;
    }

    public static List<BaseItem> getDownloadItems(Context context) {
        return new ArrayList<>();
    }

    public static List<BaseItem> getFavoriteItems(Context context) {
        return new ArrayList<>();
    }
}
