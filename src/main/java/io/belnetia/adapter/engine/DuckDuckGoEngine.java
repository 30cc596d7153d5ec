/*
 * Supplies one SearchEngine entry: the name and URL strings come from StringDecoder on each call,
 * and the icon is the duckduckgo drawable.
 */
package io.belnetia.adapter.engine;

import com.StringDecoder;

import io.belnetia.R;

public class DuckDuckGoEngine implements SearchEngine {
    @Override
    public String getName() {
        return StringDecoder.decode(new byte[]{}, "");
    }

    @Override
    public String getUrl() {
        return StringDecoder.decode(new byte[]{}, "");
    }

    @Override
    public int getIcon() {
        return R.drawable.duckduckgo;
    }
}
