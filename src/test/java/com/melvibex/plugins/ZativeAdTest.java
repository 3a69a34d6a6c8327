/*
 * Drives one ZativeAd per test through load, show, countdown, click and destroy under Robolectric.
 * The SDK's AdLoader answers from the ad inventory as a task posted to the main looper, so each
 * load is followed by idling the looper. The listener turns every callback into one string, so
 * tests compare whole message sequences. Views are looked up in the activity's window, so a
 * removed ad is no longer found.
 */
package com.melvibex.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZativeAdTest {
    /**
     * Ad unit ids looked up in the ad inventory; NATIVE and BANNER are layout resource names.
     */
    private static final String MEDIA = "test-native-media";
    private static final String PICTURE = "test-native-picture";
    private static final String HEADLINE_ONLY = "test-native-headline-only";
    private static final String NATIVE = "ad_native_layout";
    private static final String BANNER = "ad_banner_layout";

    @Rule public final TestName testName = new TestName();

    private final List<String> messages = new ArrayList<>();
    private Activity activity;
    private ZativeAd ad;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Naming the placement after the test method gives each test its own ZativeAd from the
        // singleton manager.
        ad = ZativeAdManager.getInstance().getOrCreateAdInstance(testName.getMethodName(), activity);
        // Records the method name, plus a space and the message when the message is not empty,
        // e.g. "OnAdFailedToLoad No fill.".
        ad.setTestListener((method, message) -> messages.add(message.isEmpty() ? method : method + " " + message));
    }

    private void load(String adUnitId, String layout, int showDelay, int enableDelay, int margin, boolean media) {
        // Fixed arguments: media aspect ratio 1, target scale type 2 and debug on; the idle then
        // runs the posted load result.
        ad.loadAd(adUnitId, layout, 1, 2, showDelay, enableDelay, margin, media, true);
        idle(Duration.ZERO);
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private <T extends View> T shown(int id) {
        // Searches the window's views, so it finds an ad's views while attached and gives null
        // once they are removed.
        return activity.getWindow().getDecorView().findViewById(id);
    }

    private int colourOf(int imageViewId) {
        // Inventory images are single-colour drawables, so the colour tells which image is shown.
        return ((ColorDrawable) this.<ImageView>shown(imageViewId).getDrawable()).getColor();
    }

    @Test
    public void loadFillsTheLayoutAndReportsTheResponse() {
        load(MEDIA, NATIVE, 0, 0, 12, true);
        assertEquals(List.of("OnAdLoaded {\"responseId\":\"resp-media-1\",\"mediationName\":\"InventoryAdapter\"}"), messages);
        assertEquals(ZativeAd.AdState.LOADED, ad.state);

        ad.showAd(0, 0, 300, 400);
        assertEquals("Pumpkin Puzzle", this.<TextView>shown(R.id.ad_headline).getText().toString());
        assertEquals("Match the lanterns before midnight.", this.<TextView>shown(R.id.ad_body).getText().toString());
        assertEquals("Install", this.<TextView>shown(R.id.ad_call_to_action).getText().toString());
        assertEquals("Lantern Games", this.<TextView>shown(R.id.ad_advertiser).getText().toString());
        assertEquals(4.5f, this.<RatingBar>shown(R.id.ad_stars).getRating(), 0.01f);
        assertEquals(Color.parseColor("#F29900"), colourOf(R.id.ad_app_icon));
        assertEquals(View.VISIBLE, shown(R.id.ad_media).getVisibility());
        assertEquals(Color.parseColor("#4285F4"), colourOf(R.id.ad_image));
        // Target scale type 2, passed by load, is expected to give CENTER_CROP.
        assertEquals(ImageView.ScaleType.CENTER_CROP, this.<ImageView>shown(R.id.ad_image).getScaleType());
        // The margin argument of 12 becomes a top margin of 12 on the ad's inner layout.
        assertEquals(12, ((ViewGroup.MarginLayoutParams) shown(R.id.ad_layout).getLayoutParams()).topMargin);
        assertEquals(View.GONE, shown(R.id.ad_time_group).getVisibility());
    }

    @Test
    public void showAddsTheAdToTheDecorViewAtTheRectangle() {
        load(PICTURE, BANNER, 0, 0, 0, false);
        ad.showAd(10, 20, 300, 100);

        View adView = shown(R.id.native_ad_view);
        assertSame(activity.getWindow().getDecorView(), adView.getParent());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) adView.getLayoutParams();
        // The rectangle (10, 20, 300, 100) maps to left margin, top margin, width and height on
        // the decor view.
        assertEquals(List.of(10, 20, 300, 100), List.of(params.leftMargin, params.topMargin, params.width, params.height));
        assertEquals(ZativeAd.AdState.SHOWING, ad.state);
    }

    @Test
    public void closeCountdownTicksThenLetsTheCloseButtonDestroyTheAd() {
        load(MEDIA, NATIVE, 2, 3, 0, true);
        ad.showAd(0, 0, 300, 400);
        TextView remaining = shown(R.id.ad_time_remaining);
        ImageView close = shown(R.id.ad_time_close);
        // The count starts from the 3-second enable delay, not the 2-second show delay.
        assertEquals("3s remaining", remaining.getText().toString());
        assertFalse(close.isClickable());

        idle(Duration.ofMillis(2400));
        // After 2.4 s two whole seconds have passed, so the count is 3 - 2 = 1, and the 2-second
        // show delay has made the close button opaque; it stays unclickable until the 3-second
        // mark.
        assertEquals("1s remaining", remaining.getText().toString());
        assertEquals(1.0f, close.getAlpha(), 0.001f);
        assertFalse(close.isClickable());

        idle(Duration.ofSeconds(10));
        assertEquals(View.GONE, remaining.getVisibility());
        assertTrue(close.isClickable());
        // A count of 1 after ten more seconds shows that waiting on does not repeat the event.
        assertEquals(1, messages.stream().filter("OnAdCanClose"::equals).count());

        close.performClick();
        idle(Duration.ZERO);
        assertEquals("OnAdDestroyed", messages.get(messages.size() - 1));
        assertNull(shown(R.id.native_ad_view));
        assertEquals(ZativeAd.AdState.NONE, ad.state);
    }

    @Test
    public void aZeroDelayTakesEffectAtOnce() {
        load(MEDIA, NATIVE, 2, 0, 0, true);
        ad.showAd(0, 0, 300, 400);
        // Each half sets one delay to 0 and checks the other step after 3 s, past its 2-second
        // delay.
        idle(Duration.ofSeconds(3));
        assertTrue(this.<ImageView>shown(R.id.ad_time_close).isClickable());

        load(MEDIA, NATIVE, 0, 2, 0, true);
        ad.showAd(0, 0, 300, 400);
        idle(Duration.ofSeconds(3));
        assertEquals(1.0f, shown(R.id.ad_time_close).getAlpha(), 0.001f);
    }

    @Test
    public void aNewLoadDuringTheCountdownRestartsItOnce() {
        load(MEDIA, NATIVE, 2, 2, 0, true);
        ad.showAd(0, 0, 300, 400);
        idle(Duration.ofMillis(500));
        load(MEDIA, NATIVE, 2, 2, 0, true);
        ad.showAd(0, 0, 300, 400);
        // 1.6 s after the restart is 2.1 s after the first show; the first countdown would have
        // enabled the button at 2 s, so an unclickable button shows it was replaced.
        idle(Duration.ofMillis(1600));
        assertFalse(shown(R.id.ad_time_close).isClickable());
        idle(Duration.ofSeconds(10));
        // A single OnAdCanClose after both countdowns could have ended shows that the replaced one
        // sent nothing.
        assertEquals(1, messages.stream().filter("OnAdCanClose"::equals).count());
    }

    @Test
    public void impressionPaidAndClickReachTheGame() {
        PrintStream out = System.out;
        ByteArrayOutputStream unity = new ByteArrayOutputStream();
        // Captures what UnityPlayer prints, which is what the game receives; the finally restores
        // standard output even if loading or showing throws.
        System.setOut(new PrintStream(unity, true));
        try {
            load(MEDIA, NATIVE, 0, 0, 0, true);
            ad.showAd(0, 0, 300, 400);
            shown(R.id.ad_call_to_action).performClick();
        } finally {
            System.setOut(out);
        }

        // Skips OnAdLoaded; attaching the shown ad records the impression, which brings the paid
        // value, and the call-to-action click adds OnAdClicked.
        assertEquals(List.of("OnAdImpression",
                "OnAdPaid {\"valueMicros\":1500,\"precision\":1,\"currencyCode\":\"USD\"}",
                "OnAdClicked"), messages.subList(1, messages.size()));
        // The game object is the placement name, here the test method's name, and the click
        // carries an empty message.
        assertTrue(unity.toString().contains(testName.getMethodName() + ".OnAdClicked()"));
    }

    @Test
    public void destroyRemovesTheAdAndStopsTheCountdownNotifyingOnlyWhenAsked() {
        load(MEDIA, NATIVE, 2, 3, 0, true);
        ad.showAd(0, 0, 300, 400);
        messages.clear();
        // false removes the ad without a callback; the 10-second idle then shows that the
        // countdown sends nothing either.
        ad.destroyAd(false);
        idle(Duration.ofSeconds(10));
        assertEquals(List.of(), messages);
        assertNull(shown(R.id.native_ad_view));
        assertEquals(ZativeAd.AdState.NONE, ad.state);

        load(MEDIA, NATIVE, 0, 0, 0, true);
        messages.clear();
        ad.destroyAd(true);
        // With true, OnAdDestroyed arrives with no idle, so it is sent during the call, even for
        // an ad that was loaded but never shown.
        assertEquals(List.of("OnAdDestroyed"), messages);
    }

    @Test
    public void unknownLayoutAndUnfilledUnitFailToLoad() {
        load(MEDIA, "no_such_layout", 0, 0, 0, true);
        assertEquals(List.of("OnAdFailedToLoad Layout resource 'no_such_layout.xml' not found."), messages);
        assertEquals(ZativeAd.AdState.NONE, ad.state);

        messages.clear();
        load("unit-not-in-inventory", NATIVE, 0, 0, 0, true);
        // An ad unit missing from the inventory gives the SDK's "No fill." message, passed on
        // unchanged.
        assertEquals(List.of("OnAdFailedToLoad No fill."), messages);
        assertEquals(ZativeAd.AdState.NONE, ad.state);
    }

    @Test
    public void secondLoadWhileLoadingIsIgnored() {
        // Both loads run before the looper idles, so the second arrives while the first is still
        // loading and only the first unit answers.
        ad.loadAd(MEDIA, NATIVE, 1, 2, 0, 0, 0, true, false);
        ad.loadAd(PICTURE, NATIVE, 1, 2, 0, 0, 0, true, false);
        idle(Duration.ZERO);
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).contains("resp-media-1"));
    }

    @Test
    public void showFailsBeforeLoadAndEntirelyOffScreen() {
        ad.showAd(0, 0, 300, 400);
        assertEquals(List.of("OnAdFailedToShow Ad is not loaded. Current state: NONE"), messages);

        load(MEDIA, NATIVE, 0, 0, 0, true);
        messages.clear();
        // x = 10000 puts the whole rectangle to the right of the screen; the failed show also
        // destroys the ad.
        ad.showAd(10000, 0, 300, 400);
        assertTrue(messages.get(0).startsWith("OnAdFailedToShow Ad placement is entirely off-screen."));
        assertEquals("OnAdDestroyed", messages.get(1));
        assertEquals(ZativeAd.AdState.NONE, ad.state);

        load(MEDIA, NATIVE, 0, 0, 0, true);
        // A rectangle that is only partly off-screen, here cut at the top and left, is still
        // shown.
        ad.showAd(-100, -50, 300, 400);
        assertEquals(ZativeAd.AdState.SHOWING, ad.state);
        assertSame(activity.getWindow().getDecorView(), shown(R.id.native_ad_view).getParent());
    }

    @Test
    public void pictureModeShowsTheFirstImageThatMediaModeLeavesOut() {
        load(PICTURE, BANNER, 0, 0, 0, false);
        ad.showAd(0, 0, 320, 100);
        assertEquals(Color.parseColor("#EA4335"), colourOf(R.id.ad_image));
        assertEquals(View.GONE, shown(R.id.ad_media).getVisibility());

        // No second showAd: the checks read the views still in the window after reloading with
        // media support on.
        load(PICTURE, BANNER, 0, 0, 0, true);
        assertEquals(View.GONE, shown(R.id.ad_image).getVisibility());
        assertEquals(View.GONE, shown(R.id.ad_media).getVisibility());
    }

    @Test
    public void missingAssetsHideTheirViews() {
        load(HEADLINE_ONLY, NATIVE, 0, 0, 0, true);
        ad.showAd(0, 0, 300, 400);
        // The loaded message has no mediationName for an entry without one, and no OnAdPaid
        // follows the impression.
        assertEquals(List.of("OnAdLoaded {\"responseId\":\"resp-headline-1\"}", "OnAdImpression"), messages);
        assertEquals("Ghost Run", this.<TextView>shown(R.id.ad_headline).getText().toString());
        for (int id : new int[] {R.id.ad_body, R.id.ad_call_to_action, R.id.ad_advertiser, R.id.ad_app_icon, R.id.ad_stars}) {
            assertEquals(View.GONE, shown(id).getVisibility());
        }
    }
}
