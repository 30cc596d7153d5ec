/*
 * Checks that both native-ad views fill their small templates from a UnifiedNativeAd. The first
 * test inflates the card layout and binds a fake ad that has a headline, body, call to action and
 * icon but no advertiser. The second builds the frame layout directly with callToActionVisible set
 * to false, and shows that binding leaves the call-to-action view gone even though the ad supplies
 * its text. FakeAd answers every abstract method and returns values only for the fields the views
 * are expected to show.
 */
package io.belnetia.mvvm.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.MuteThisAdListener;
import com.google.android.gms.ads.MuteThisAdReason;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

import io.belnetia.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UnifiedNativeAdCardViewTest {

    @Test
    public void bindsTheAdIntoTheSmallTemplate() {
        Context context = RuntimeEnvironment.getApplication();
        // The layouts hold AppCompat widgets, which need an AppCompat theme on the context that
        // inflates them.
        context.setTheme(R.style.Theme_AppCompat_Light);
        UnifiedNativeAdCardView card = (UnifiedNativeAdCardView) LayoutInflater.from(context)
                .inflate(R.layout.layout_native_ad_unified_small, null);

        card.bindNativeAd(new FakeAd());

        assertEquals("Headline", ((TextView) card.findViewById(R.id.ad_headline)).getText().toString());
        assertEquals("Body", ((TextView) card.findViewById(R.id.ad_body)).getText().toString());
        assertEquals("Install", ((Button) card.findViewById(R.id.ad_call_to_action)).getText().toString());
        // FakeAd supplies an icon, so the icon view is shown.
        assertEquals(View.VISIBLE, card.findViewById(R.id.ad_icon).getVisibility());
        // getAdvertiser returns null, so the advertiser view is hidden.
        assertEquals(View.GONE, card.findViewById(R.id.ad_advertiser).getVisibility());
    }

    @Test
    public void theFrameKeepsTheCallToActionHiddenThatItsLayoutHides() {
        Context context = RuntimeEnvironment.getApplication();
        context.setTheme(R.style.Theme_AppCompat_Light);
        // Built by hand with an attribute set so that the frame reads callToActionVisible as it
        // would from XML.
        UnifiedNativeAdFrameLayout frame = new UnifiedNativeAdFrameLayout(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.callToActionVisible, "false").build());
        LayoutInflater.from(context).inflate(R.layout.layout_native_ad_template_small, frame);
        // Called directly because LayoutInflater runs onFinishInflate only on views it creates,
        // not on the parent it inflates into; the child views it looks up exist only after the
        // inflate above.
        frame.onFinishInflate();

        frame.bindNativeAd(new FakeAd());

        assertEquals("Headline", ((TextView) frame.findViewById(R.id.ad_headline)).getText().toString());
        // The attribute wins over the ad's "Install" text, so the button stays gone.
        assertEquals(View.GONE, frame.findViewById(R.id.ad_call_to_action).getVisibility());
    }

    /** An ad as the SDK hands it to the app's native-ad loaders. */
    private static class FakeAd extends UnifiedNativeAd {
        /**
         * Only the headline, body, call to action and icon carry values; the other fields are null
         * or empty, so optional views can be checked as hidden.
         */
        @Override public String getHeadline() { return "Headline"; }
        @Override public List<NativeAd.Image> getImages() { return Collections.emptyList(); }
        @Override public String getBody() { return "Body"; }
        /**
         * The icon's drawable is a solid colour, so the icon view has something to display; getUri
         * returns null.
         */
        @Override public NativeAd.Image getIcon() {
            return new NativeAd.Image() {
                @Override public Drawable getDrawable() { return new ColorDrawable(0xFF1976D2); }
                @Override public Uri getUri() { return null; }
                @Override public double getScale() { return 1; }
            };
        }
        @Override public String getCallToAction() { return "Install"; }
        /**
         * This null is what the advertiser GONE assertion in the first test depends on.
         */
        @Override public String getAdvertiser() { return null; }
        @Override public Double getStarRating() { return null; }
        @Override public String getStore() { return null; }
        @Override public String getPrice() { return null; }
        /**
         * There is no video controller and no media content, so the small templates are checked
         * without media.
         */
        @Override public VideoController getVideoController() { return null; }
        @Override public NativeAd.AdChoicesInfo getAdChoicesInfo() { return null; }
        @Override public String getMediationAdapterClassName() { return null; }
        @Override public boolean isCustomMuteThisAdEnabled() { return false; }
        @Override public List<MuteThisAdReason> getMuteThisAdReasons() { return null; }
        /**
         * Mute, click, impression and touch calls do nothing, so binding records nothing.
         */
        @Override public void muteThisAd(MuteThisAdReason reason) { }
        @Override public void setMuteThisAdListener(MuteThisAdListener listener) { }
        @Override public Bundle getExtras() { return null; }
        @Override public void destroy() { }
        @Override public void setUnconfirmedClickListener(UnconfirmedClickListener listener) { }
        @Override public void cancelUnconfirmedClick() { }
        @Override public void enableCustomClickGesture() { }
        @Override public boolean isCustomClickGestureEnabled() { return false; }
        @Override public void recordCustomClickGesture() { }
        @Override public void performClick(Bundle bundle) { }
        @Override public boolean recordImpression(Bundle bundle) { return false; }
        @Override public void reportTouchEvent(Bundle bundle) { }
        @Override public MediaContent getMediaContent() { return null; }
        /**
         * Overridden because it is abstract; it returns null wrapped with ObjectWrapper rather
         * than a bare null.
         */
        @Override protected Object zzjo() { return com.google.android.gms.dynamic.ObjectWrapper.wrap(null); }
        @Override public Object zzjt() { return null; }
        @Override public ResponseInfo getResponseInfo() { return null; }
        @Override public void setOnPaidEventListener(OnPaidEventListener listener) { }
    }
}
