// Stand-in for the Google Mobile Ads SDK (an ad service): the ad's events, each empty by default.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {}

    public void onAdClicked() {}

    public void onAdImpression() {}
}
