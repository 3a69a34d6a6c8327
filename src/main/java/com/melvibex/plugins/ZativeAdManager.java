/*
 * Keeps one process-wide map of ad objects keyed by placement name and starts the Mobile Ads SDK.
 * The initialized flag is set only when the SDK's completion callback fires, so calls made before
 * then post the startup again.
 */
package com.melvibex.plugins;

import android.app.Activity;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.ads.MobileAds;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ZativeAdManager {

    private static final String TAG = "ZativeAdManager";
    private static final ZativeAdManager instance = new ZativeAdManager();

    private final Map<String, ZativeAd> adInstances = new ConcurrentHashMap<>();
    /**
     * Volatile so a flag written in the SDK callback is seen by callers on other threads.
     */
    private volatile boolean isSdkInitialized = false;

    private ZativeAdManager() {}

    public static ZativeAdManager getInstance() {
        return instance;
    }

    public void initializeSdk(Activity activity) {
        if(isSdkInitialized) return;

        // Window flag changes and SDK startup are both posted to the UI thread.
        activity.runOnUiThread(() -> {
           try{
               activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
               Log.i(TAG, "Successfully enforced FLAG_HARDWARE_ACCELERATED on the main window.");
           } catch (Exception e) {
               Log.w(TAG, "Could not set FLAG_HARDWARE_ACCELERATED on the window.", e);
           }

           MobileAds.initialize(activity.getApplicationContext(), initializationStatus -> {
              isSdkInitialized = true;
              Log.i(TAG, "Mobile Ads SDK Initialized successfully.");
           });
        });
    }
    public ZativeAd getOrCreateAdInstance(String placementName, Activity activity) {
        // computeIfAbsent creates at most one ad per name; a repeat call returns the existing ad
        // and ignores the new activity.
        return adInstances.computeIfAbsent(placementName, key -> {
            Log.i(TAG, "Creating new ZativeAd instance for placement: " + key);
            return new ZativeAd(key, activity);
        });
    }

    public void destroyAd(String placementName) {
        // The entry is removed before destroying, so a later request builds a fresh ad; unknown
        // names do nothing.
        ZativeAd ad = adInstances.remove(placementName);
        if (ad != null) {
            Log.i(TAG, "Destroying and removing ZativeAd instance for placement: " + placementName);
            ad.destroyAd(true);
        }
    }
}
