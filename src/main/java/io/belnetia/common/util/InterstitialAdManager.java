/*
 * Keeps one interstitial ad for the whole app in a static instance. loadAd creates and requests
 * the ad once, only when a remote config flag is on. showAd either shows a ready ad or starts a
 * new request, first attaching the caller's listener to a ForwardingAdListener. That forwarder
 * relays the ad's events to the current delegate and starts a new request after each close.
 * releaseAd detaches the delegate and drops the ad so a later loadAd builds a fresh one.
 */
package io.belnetia.common.util;

import android.content.Context;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.belnetia.R;
import io.belnetia.app.MainApplication;

public class InterstitialAdManager {
    /**
     * Created eagerly at class load and returned by getInstance; the field is public and not
     * final.
     */
    public static InterstitialAdManager instance = new InterstitialAdManager();


    /**
     * Null until loadAd passes the remote config check, and null again after releaseAd.
     */
    private InterstitialAd interstitialAd;

    public static InterstitialAdManager getInstance() {
        return instance;
    }

    public void loadAd(Context context) {
        // Once an ad object exists, further calls do nothing, even if that ad has not finished
        // loading.
        if (interstitialAd != null) {
            return;
        }

        // With the flag off, no ad object is created, so isAdLoaded stays false and showAd returns
        // -1.
        if (FirebaseRemoteConfig.getInstance().getBoolean(com.StringDecoder.decode(new byte[]{}, ""))) {
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(context.getString(R.string.interstitial_ad_unit_id));
            // showAd and releaseAd reach the delegate only through this listener type.
            interstitialAd.setAdListener(new ForwardingAdListener());
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * True as soon as the ad object exists, not when its content is ready; showAd uses isLoaded
     * for readiness.
     */
    public boolean isAdLoaded() {
        return interstitialAd != null;
    }

    public void releaseAd() {
        if (interstitialAd != null) {
            // Clearing the delegate first keeps late events from the dropped ad away from a
            // caller's listener.
            AdListener delegate = interstitialAd.getAdListener();
            if (delegate instanceof InterstitialAdManager.ForwardingAdListener) {
                ((InterstitialAdManager.ForwardingAdListener)delegate).setDelegate(null);
            }
        }
        interstitialAd = null;
    }

    /**
     * Shows the ad and returns 0, or requests a new one and returns 1.
     * Returns -1 when there is no ad.
     */
    public int showAd(AdListener delegate) {
        // The delegate is attached before the readiness check, so even on return 1 it receives the
        // onAdLoaded or onAdFailedToLoad of the request started below.
        if (interstitialAd != null) {
            AdListener listener = interstitialAd.getAdListener();
            if (listener instanceof ForwardingAdListener) {
                ((ForwardingAdListener)listener).setDelegate(delegate);
            }
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
                return 0;
            } else {
                interstitialAd.loadAd(new AdRequest.Builder().build());
                return 1;
            }
        }
        return -1;
    }

    public void showAdOrNotify() {
        // The toast covers both -1 and 1; passing null also clears any delegate set by an earlier
        // showAd.
        if (showAd(null) != 0) {
            Toast.makeText(MainApplication.getAppContext(), R.string.ad_is_loading, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * ForwardingAdListener forwards ad events to the delegate. The delegate can be set and
     * unset as needed.
     */
    class ForwardingAdListener extends AdListener {
        /**
         * Null means events reach only the base AdListener and are otherwise dropped.
         */
        private AdListener delegate;

        public void setDelegate(AdListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            if (delegate != null) {
                delegate.onAdOpened();
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            if (delegate != null) {
                delegate.onAdFailedToLoad(errorCode);
            }
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            if (delegate != null) {
                delegate.onAdLoaded();
            }
        }

        @Override
        public void onAdClosed() {
            // The new request is started before the delegate hears onAdClosed, and the delegate
            // stays attached, so it also receives that request's load result. The inner class
            // reads the outer interstitialAd field, so it sees a null after releaseAd.
            super.onAdClosed();
            // Load a new ad request.
            if (interstitialAd != null) {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
            if (delegate != null) {
                delegate.onAdClosed();
            }
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
            if (delegate != null) {
                delegate.onAdLeftApplication();
            }
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            if (delegate != null) {
                delegate.onAdClicked();
            }
        }

        @Override
        public void onAdImpression() {
            super.onAdImpression();
            if (delegate != null) {
                delegate.onAdImpression();
            }
        }
    }
}
