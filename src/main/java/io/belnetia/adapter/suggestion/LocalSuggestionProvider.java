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
import java.util.concurrent.Callable;

public class LocalSuggestionProvider implements SuggestionSource {
    private Context context;
    private List<Suggestion> suggestions = new ArrayList<>();

    public LocalSuggestionProvider(Context context) {
        this.context = context;
        List<BaseItem> items = new ArrayList<>();
        items.addAll(ItemListProvider.getRecentItems(context));
        items.addAll(ItemListProvider.getDownloadItems(context));
        items.addAll(ItemListProvider.getFavoriteItems(context));

        for (BaseItem item : items) {
            if (item instanceof BookmarkItem) {
                BookmarkItem bookmarkItem = (BookmarkItem) item;
                suggestions.add(new Suggestion(item.getTitle(), bookmarkItem.getUrl(), bookmarkItem.getIcon()));
            }
        }
    }

    @Override
    public Single<List<Suggestion>> suggest(String query) {
        return Single.fromCallable((Callable<List<Suggestion>>) () -> querySuggestions(query));
    }

    private List<Suggestion> querySuggestions(String query) {
        List<Suggestion> list = new ArrayList<>();
        String key = query;
        for (Suggestion item : suggestions) {
            if (!StringDecoder.decode(new byte[]{}, "").equals(key) && (item.getTitle().contains(key) || item.getUrl().contains(key))) {
                list.add(item);
            }
        }
        String[] storedUrls = UrlStore.loadUrls(context);
        if (storedUrls != null) {
            String[] results = UrlStore.findMatches(storedUrls, key, 5);
            for (String item : results) {
                okhttp3.HttpUrl httpUrl = okhttp3.HttpUrl.parse(item);
                if (httpUrl != null) {
                    list.add(new Suggestion(item, httpUrl.host(), R.drawable.ic_star_border_black_24dp));
                }
            }
        }
        return list;
    }
}
