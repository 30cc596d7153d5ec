/*
 * Pairs a native ad with its size flag; both fields are final, so an item never changes after it
 * is built.
 */
package io.belnetia.pojo;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * A native ad among the items of a list; {@code size} 1 shows it medium, 0 small.
 */
public class AdItem {
    public final UnifiedNativeAd nativeAd;
    public final int size;

    public AdItem(UnifiedNativeAd nativeAd, int size) {
        this.nativeAd = nativeAd;
        this.size = size;
    }
}
