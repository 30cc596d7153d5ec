/*
 * Holds a static, ordered list filled once when the class loads. findProvider returns the first
 * matcher that accepts the URL, or null when none does.
 */
package com.fensadex.provider;

import com.fensadex.provider.impl.DefaultProvider;
import com.fensadex.provider.impl.SecondaryProvider;

import java.util.ArrayList;

public class ProviderRegistry {

    private static ArrayList<ProviderMatcher> providers = new ArrayList<>();

    static {
        // Register providers
        register(new SecondaryProvider());
        // Order matters: SecondaryProvider is checked first, so it wins when both match.
        register(new DefaultProvider());
    }

    private static void register(ProviderMatcher provider) {
        providers.add(provider);
    }

    public static ProviderMatcher findProvider(String url) {
        for (ProviderMatcher provider : providers) {
            if (provider.matches(url)) return provider;
        }
        return null;
    }
}
