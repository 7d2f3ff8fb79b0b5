// Stand-in for the Google Mobile Ads SDK's MobileAds, which can't be had here: no network, no ads.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    // Initialise with the app id: the stand-in has nothing to set up.
    public static void initialize(Context context, String appId) {
    }
}
