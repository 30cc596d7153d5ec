/*
 * Offers suggestions from data on the device rather than the network. The constructor takes one
 * snapshot of recent, download and favorite items and keeps only bookmarks. Each query filters
 * that snapshot, then appends matches from the URLs UrlStore loads.
 */
package io.belnetia.adapter.suggestion;

import android.content.Context;

import com.StringDecoder;

import io.reactivex.Single;
import io.belnetia.R;
import io.belnetia.common.factory.ItemListProvider;
import io.belnetia.pojo.UrlStore;
import io.belnetia.pojo.item.BaseItem;
import io.belnetia.pojo.item.BookmarkItem;

import java.util.ArrayList;
import java.util.List;

public class LocalSuggestionProvider implements SuggestionSource {
    private Context context;
    /**
     * Filled once in the constructor, so items added later are not seen by this instance.
     */
    private List<Suggestion> suggestions = new ArrayList<>();

    public LocalSuggestionProvider(Context context) {
        this.context = context;
        List<BaseItem> items = new ArrayList<>();
        items.addAll(ItemListProvider.getRecentItems(context));
        items.addAll(ItemListProvider.getDownloadItems(context));
        items.addAll(ItemListProvider.getFavoriteItems(context));

        // An item returned by more than one of the three lists is added once for each list.
        for (BaseItem item : items) {
            if (item instanceof BookmarkItem) {
                BookmarkItem bookmarkItem = (BookmarkItem) item;
                suggestions.add(new Suggestion(item.getTitle(), bookmarkItem.getUrl(), bookmarkItem.getIcon()));
            }
        }
    }

    @Override
    public Single<List<Suggestion>> suggest(String query) {
        return Single.fromCallable(() -> querySuggestions(query));
    }

    private List<Suggestion> querySuggestions(String query) {
        List<Suggestion> list = new ArrayList<>();
        for (Suggestion item : suggestions) {
            // Matching is a case-sensitive substring test on title or URL; no bookmark matches
            // when the query equals the decoded constant.
            if (!StringDecoder.decode(new byte[]{}, "").equals(query) && (item.getTitle().contains(query) || item.getUrl().contains(query))) {
                list.add(item);
            }
        }
        String[] storedUrls = UrlStore.loadUrls(context);
        if (storedUrls != null) {
            String[] results = UrlStore.findMatches(storedUrls, query, 5);
            for (String item : results) {
                // Strings that HttpUrl cannot parse are dropped, and the rest are shown with their
                // host as the second field.
                okhttp3.HttpUrl httpUrl = okhttp3.HttpUrl.parse(item);
                if (httpUrl != null) {
                    list.add(new Suggestion(item, httpUrl.host(), R.drawable.ic_star_border_black_24dp));
                }
            }
        }
        return list;
    }
}
