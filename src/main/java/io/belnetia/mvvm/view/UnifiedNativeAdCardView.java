/*
 * A card that inflates a native ad template, chosen by XML attribute, into itself and fills it
 * from an ad. The constructor reads the attributes and inflates the template. onFinishInflate then
 * finds ad_view and registers each asset view with it, so bindNativeAd must be called after
 * inflation. Headline, body and call-to-action are set directly, while the optional assets are
 * hidden when the ad lacks them or skipped when the template lacks the view.
 */
package io.belnetia.mvvm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import io.belnetia.R;

public class UnifiedNativeAdCardView extends CardView {

    /**
     * Template layout resource; it falls back to the small template when the attribute is absent.
     */
    private int layoutId;
    /**
     * Whether the call-to-action button is shown; the default is true.
     */
    private boolean showCallToAction;
    private UnifiedNativeAdView nativeAdView;


    public UnifiedNativeAdCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // Default style attribute and resource are both 0, so only the XML attributes and theme
        // supply the values.
        TypedArray arr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.UnifiedNativeAdCardView, 0, 0);

        try {
            layoutId = arr.getResourceId(R.styleable.UnifiedNativeAdCardView_templateLayout, R.layout.layout_native_ad_template_small);
            showCallToAction = arr.getBoolean(R.styleable.UnifiedNativeAdCardView_callToActionVisible, true);
        } finally {
            // Recycled in finally, so the TypedArray is returned even if reading an attribute
            // throws.
            arr.recycle();
        }

        // Attaches the template as this card's child before onFinishInflate runs, which is why the
        // ad views can be found there.
        inflate(context, layoutId, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        nativeAdView = findViewById(R.id.ad_view);

        nativeAdView.setMediaView(findViewById(R.id.ad_media));
        nativeAdView.setPriceView(findViewById(R.id.ad_price));
        nativeAdView.setHeadlineView(findViewById(R.id.ad_headline));
        nativeAdView.setBodyView(findViewById(R.id.ad_body));
        nativeAdView.setIconView(findViewById(R.id.ad_icon));
        nativeAdView.setStarRatingView(findViewById(R.id.ad_stars));
        nativeAdView.setStoreView(findViewById(R.id.ad_store));
        nativeAdView.setAdvertiserView(findViewById(R.id.ad_advertiser));

        View callToActionView = findViewById(R.id.ad_call_to_action);
        // A hidden call-to-action view is still registered with the ad view.
        callToActionView.setVisibility(showCallToAction ? View.VISIBLE : View.GONE);
        nativeAdView.setCallToActionView(callToActionView);
    }

    public void bindNativeAd(UnifiedNativeAd nativeAd) {
        populateAdView(nativeAd, nativeAdView);
    }

    private void populateAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        // These three views are cast and set with no null check, so the template must contain a
        // headline, a body and a Button call-to-action.
        TextView headlineView = (TextView) adView.getHeadlineView();
        headlineView.setText(nativeAd.getHeadline());

        TextView bodyView = (TextView) adView.getBodyView();
        bodyView.setText(nativeAd.getBody());

        Button callToActionView = (Button) adView.getCallToActionView();
        callToActionView.setText(nativeAd.getCallToAction());

        NativeAd.Image iconImage = nativeAd.getIcon();
        View adIconView = adView.getIconView();
        // Optional-asset pattern: skip the step if the template has no such view, hide the view if
        // the ad has no such asset, and otherwise show and fill it.
        if (adIconView != null) {
            if (iconImage == null) {
                adIconView.setVisibility(GONE);
            } else {
                adIconView.setVisibility(VISIBLE);
                ((ImageView) adIconView).setImageDrawable(iconImage.getDrawable());
            }
        }

        String price = nativeAd.getPrice();
        View adPriceView = adView.getPriceView();
        if (adPriceView != null) {
            if (null == price) {
                adPriceView.setVisibility(GONE);
            } else {
                adPriceView.setVisibility(VISIBLE);
                ((TextView) adPriceView).setText(price);
            }
        }

        String store = nativeAd.getStore();
        View adStoreView = adView.getStoreView();
        if (adStoreView != null) {
            if (store == null) {
                adStoreView.setVisibility(GONE);
            } else {
                adStoreView.setVisibility(VISIBLE);
                ((TextView) adStoreView).setText(store);
            }
        }

        Double starRating = nativeAd.getStarRating();
        View adStarRatingView = adView.getStarRatingView();
        if (adStarRatingView != null) {
            if (null == starRating) {
                adStarRatingView.setVisibility(GONE);
            } else {
                ((RatingBar) adStarRatingView).setRating(starRating.floatValue());
                adStarRatingView.setVisibility(VISIBLE);
            }
        }

        String advertiser = nativeAd.getAdvertiser();
        View adAdvertiserView = adView.getAdvertiserView();
        if (adAdvertiserView != null) {
            if (advertiser == null) {
                adAdvertiserView.setVisibility(GONE);
            } else {
                ((TextView) adAdvertiserView).setText(advertiser);
                adAdvertiserView.setVisibility(VISIBLE);
            }
        }

        // Called last, after every asset view is populated, to hand the ad to the ad view.
        adView.setNativeAd(nativeAd);
    }

}
