// Stand-in for the Google Mobile Ads SDK's MobileAds, which can't be had here: no network, no ads.
// Only the member MainScreen calls, under the name it calls it by.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    // Initialise with the app id: the stand-in has nothing to set up.
    public static void a(Context context, String appId) {
    }
}
