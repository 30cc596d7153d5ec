/*
 * Turns a JSON suggestion response into Suggestion objects for the HTTP base class and builds its
 * request URL from the language and the encoded query.
 */
package io.belnetia.adapter.suggestion;

import android.content.Context;

import com.StringDecoder;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import io.belnetia.R;
import io.belnetia.adapter.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class JsonSuggestionProvider extends BaseSuggestionProvider {
    public JsonSuggestionProvider(Context context) {
        super(context);
    }

    @Override
    protected String buildUrl(String encodedQuery, String language) {
        // encodedQuery is already URL-encoded by the base class, so it is appended as is.
        return StringDecoder.decode(new byte[]{}, "") + language + StringDecoder.decode(new byte[]{}, "") + encodedQuery;
    }

    @Override
    protected List<Suggestion> parseResults(InputStream inputStream) {
        try {
            String data = StreamUtils.readToString(inputStream, StringDecoder.decode(new byte[]{}, ""));
            if (data != null) {
                List<Suggestion> list = new ArrayList<>();
                // Expects an array whose element at index 1 is an array of strings; for
                // ["q",["a","ab"]] two suggestions are made, for a and ab.
                JsonArray jsonArray = new JsonParser().parse(data).getAsJsonArray().get(1).getAsJsonArray();
                for (int i = 0; i < jsonArray.size(); i++) {
                    String query = jsonArray.get(i).getAsString();
                    list.add(new Suggestion(StringDecoder.decode(new byte[]{}, "") + query, query, R.drawable.fm_ic_search));
                }
                return list;
            }
        } catch (IOException e) {
            // Only IOException is caught, and it yields null, which the base class treats as no
            // results; a body of another shape throws out of parseResults.
            e.printStackTrace();
        }
        return null;
    }
}
