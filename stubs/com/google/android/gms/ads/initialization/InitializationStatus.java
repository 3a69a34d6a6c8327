// Stand-in for the Google Mobile Ads SDK (an ad service): the status handed to the listener.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
