/*
 * Checks two parts of the ZativeAdManager singleton: what initializeSdk does to an activity before
 * and after the SDK reports completion, and how placement names map to ZativeAd instances.
 * Completion is posted to the main looper, so idling the looper moves the manager from the first
 * case to the second.
 */
package com.melvibex.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZativeAdManagerTest {
    private final ZativeAdManager manager = ZativeAdManager.getInstance();

    private static Activity newActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The flag is cleared here so that the test can see whether initializeSdk turns it on.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        return activity;
    }

    private static boolean isHardwareAccelerated(Activity activity) {
        return (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0;
    }

    @Test
    public void initializeSdkCountsOnlyOnceTheSdkReportsCompletion() {
        Activity first = newActivity();
        Activity second = newActivity();
        Activity third = newActivity();

        manager.initializeSdk(first);
        manager.initializeSdk(second);
        assertTrue(isHardwareAccelerated(first));
        assertTrue(isHardwareAccelerated(second));

        // Runs the posted completion callback; after it, initializeSdk leaves the third activity's
        // flag off.
        shadowOf(Looper.getMainLooper()).idle();
        manager.initializeSdk(third);
        assertFalse(isHardwareAccelerated(third));
    }

    @Test
    public void onePlacementKeepsOneAdUntilTheManagerDestroysIt() {
        Activity activity = newActivity();
        ZativeAd ad = manager.getOrCreateAdInstance("Keeper", activity);
        // The placement name alone picks the instance, so a different activity still gets the same
        // ad.
        assertSame(ad, manager.getOrCreateAdInstance("Keeper", newActivity()));
        assertNotSame(ad, manager.getOrCreateAdInstance("Other", activity));

        List<String> messages = new ArrayList<>();
        ad.setTestListener((method, message) -> messages.add(method));
        ad.loadAd("test-native-media", "ad_native_layout", 1, 0, 0, 0, 0, true, false);
        shadowOf(Looper.getMainLooper()).idle();
        manager.destroyAd("Keeper");
        // An unknown placement adds no message and throws nothing, as the final message list
        // shows.
        manager.destroyAd("NoSuchPlacement");
        // Lets any callback posted by the destroy run before the messages are compared.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("OnAdLoaded", "OnAdDestroyed"), messages);
        assertEquals(ZativeAd.AdState.NONE, ad.state);
        // Once destroyed, the placement is free and a new instance is created for it.
        assertNotSame(ad, manager.getOrCreateAdInstance("Keeper", activity));
    }
}
