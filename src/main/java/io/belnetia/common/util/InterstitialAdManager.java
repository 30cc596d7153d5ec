package io.belnetia.common.util;

import android.content.Context;
import android.widget.Toast;

import com.google.android.gms.ads.b;
import com.google.android.gms.ads.d;
import com.google.android.gms.ads.h;
import com.google.firebase.remoteconfig.a_2;

import io.belnetia.R;
import io.belnetia.app.MainApplication;

public class InterstitialAdManager {
    public static InterstitialAdManager instance = new InterstitialAdManager();


    private h interstitialAd;

    public static InterstitialAdManager getInstance() {
        return instance;
    }

    public void loadAd(Context context) {
        if (interstitialAd != null) {
            return;
        }

        if (a_2.a().b(com.StringDecoder.decode(new byte[]{}, ""))) {
            interstitialAd = new h(context);
            interstitialAd.a(context.getString(R.string.interstitial_ad_unit_id));
            interstitialAd.a(new ForwardingAdListener());
            interstitialAd.a(new d.a_2().a());
        }
    }

    public boolean isAdLoaded() {
        return interstitialAd != null;
    }

    public void releaseAd() {
        if (interstitialAd != null) {
            b delegate = interstitialAd.a();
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
    public int showAd(b delegate) {
        if (interstitialAd != null) {
            b listener = interstitialAd.a();
            if (listener instanceof ForwardingAdListener) {
                ((ForwardingAdListener)listener).setDelegate(delegate);
            }
            if (interstitialAd.b()) {
                interstitialAd.c();
                return 0;
            } else {
                interstitialAd.a(new d.a_2().a());
                return 1;
            }
        }
        return -1;
    }

    public void showAdOrNotify() {
        if (isAdLoaded()) {
            showAd(null);
        } else {
            Toast.makeText(MainApplication.getAppContext(), R.string.ad_is_loading, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * ForwardingAdListener forwards ad events to the delegate. The delegate can be set and
     * unset as needed.
     */
    class ForwardingAdListener extends b {
        private b delegate;

        public void setDelegate(b delegate) {
            this.delegate = delegate;
        }

        @Override
        public void a() {
            super.a();
            if (delegate != null) {
                delegate.a();
            }
        }

        @Override
        public void a(int errorCode) {
            super.a(errorCode);
            if (delegate != null) {
                delegate.a(errorCode);
            }
        }

        @Override
        public void b() {
            super.b();
            if (delegate != null) {
                delegate.b();
            }
        }

        @Override
        public void c() {
            super.c();
            // Load a new ad request.
            if (interstitialAd != null) {
                interstitialAd.a(new d.a_2().a());
            }
            if (delegate != null) {
                delegate.c();
            }
        }

        @Override
        public void d() {
            super.d();
            if (delegate != null) {
                delegate.d();
            }
        }

        @Override
        public void e() {
            super.e();
            if (delegate != null) {
                delegate.e();
            }
        }

        @Override
        public void f() {
            super.f();
            if (delegate != null) {
                delegate.f();
            }
        }
    }
}
