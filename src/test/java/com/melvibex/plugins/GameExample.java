package com.melvibex.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the Unity game's part, as its scripts would, under Robolectric. What the game
 * receives is what the UnityPlayer stand-in prints. Run: mvn test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    @Test
    public void playTheGame() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ZativeAdManager manager = ZativeAdManager.getInstance();
        manager.initializeSdk(activity);

        // adUnitId, layoutName, mediaAspectRatio, targetScaleType, showCloseDelaySeconds,
        // enableCloseDelaySeconds, marginPadding, isSupportMedia, isDebug
        ZativeAd card = manager.getOrCreateAdInstance("NativeCard", activity);
        card.loadAd("test-native-media", "ad_native_layout", 1, 2, 2, 3, 0, true, false);
        ZativeAd banner = manager.getOrCreateAdInstance("NativeBanner", activity);
        banner.loadAd("test-native-picture", "ad_banner_layout", 1, 0, 0, 0, 8, false, false);
        runFor(Duration.ZERO);

        // The card is shown first, so the views found by id below are the card's.
        card.showAd(0, 0, 320, 300);
        banner.showAd(0, 380, 320, 90);
        runFor(Duration.ofSeconds(4));

        activity.findViewById(R.id.ad_call_to_action).performClick();
        activity.findViewById(R.id.ad_time_close).performClick();
        manager.destroyAd("NativeBanner");
        runFor(Duration.ZERO);
    }

    private static void runFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
