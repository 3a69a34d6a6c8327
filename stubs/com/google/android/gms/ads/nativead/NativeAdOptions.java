// Stand-in for the Google Mobile Ads SDK (an ad service): options of a native ad request. The
// stand-in's inventory holds one ad per unit, so no option changes which ad is served.
package com.google.android.gms.ads.nativead;

public class NativeAdOptions {
    public static class Builder {
        public Builder setMediaAspectRatio(int mediaAspectRatio) {
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
