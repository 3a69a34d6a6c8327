// Stand-in for the Google Mobile Ads SDK (an ad service): told what an impression earned.
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue value);
}
