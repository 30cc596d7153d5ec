/*
 * Describes the list item for small native ads, mirroring the medium spec. typeTeller claims only
 * AdItem items whose size is 0. viewType returns the small layout resource as the view type id.
 * dataBinder hands the item's UnifiedNativeAd to the UnifiedNativeAdCardView in that layout.
 */
package io.belnetia.ad;

import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binder.RecyclerViewBinding;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

import io.belnetia.R;
import io.belnetia.mvvm.view.UnifiedNativeAdCardView;
import io.belnetia.pojo.AdItem;

public class NativeAdSmallAdapter implements RecyclerViewBinding.ItemSpec<Object> {
    @Override
    public RecyclerViewBinding.DataBinder<Object> dataBinder() {
        return (rv, holder, item, position) -> bindNativeAd(rv, holder, item, position);
    }

    private static void bindNativeAd(RecyclerView recyclerView,
                                     RecyclerViewBinding.BindingTarget holder,
                                     Object item,
                                     int position) {
        // Both casts rely on typeTeller having admitted this item and on the small layout's root
        // being a UnifiedNativeAdCardView; otherwise ClassCastException is thrown.
        AdItem ad = (AdItem) item;
        UnifiedNativeAd advert = ad.nativeAd;
        ((UnifiedNativeAdCardView) holder.getView()).bindNativeAd(advert);
    }

    // small native ads are the items with size 0
    private static boolean isNativeAd(Object item) {
        // Size 1 items belong to NativeAdMediumAdapter, so an AdItem matches at most one of the
        // two specs.
        return item instanceof AdItem && ((AdItem) item).size == 0;
    }

    @Override
    public RecyclerViewBinding.DataTypeTeller<Object> typeTeller() {
        return item -> isNativeAd(item);
    }

    @Override
    public int viewType() {
        return R.layout.layout_native_ad_unified_small;
    }

    @Override
    public RecyclerViewBinding.ItemViewBinder itemViewBinder() {
        return null;
    }
}
