// Stand-in for the Google Mobile Ads SDK's AdListener: the app overrides c(), told when an ad closes.
package com.google.android.gms.ads;

public abstract class AdListener {

    // The ad was closed
    public void c() {
    }
}
