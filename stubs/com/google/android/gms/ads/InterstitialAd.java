// Stand-in for the Google Mobile Ads SDK's InterstitialAd. No network and nothing is shown: a load
// makes the ad ready at once, and showing it reports it closed to the listener straight away.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private AdListener adListener;
    private boolean loaded = false;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        if (adListener != null) {
            // Fires inside show(); the SDK fires it when the user dismisses the ad.
            adListener.onAdClosed();
        }
    }
}
