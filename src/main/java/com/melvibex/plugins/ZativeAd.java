/*
 * Loads one native ad through the ads SDK's AdLoader, binds its assets into an inflated layout,
 * overlays that layout on the activity's decor view at a pixel rectangle, and reports each event
 * to a Unity game object by name. The expected order is loadAd, then showAd once state is LOADED,
 * then destroyAd; state moves NONE to LOADING to LOADED to SHOWING, and returns to NONE on any
 * error or destroy. View work and messages are posted to the UI thread through a weakly held
 * activity. The inflated layout and its view holder are cached across loads, while a main-looper
 * Handler for the close-button countdown is created anew for each bound ad.
 */
package com.melvibex.plugins;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class ZativeAd {
    /**
     * Receives every message that sendMessageToUnity dispatches, on the UI thread and before the
     * Unity call, so a host without Unity can observe events.
     */
    public interface ITestListener {
        void onSendMessage(String methodName, String message);
    }

    /**
     * Written from the caller's thread in loadAd and from UI-thread tasks elsewhere; showAd
     * accepts only LOADED.
     */
    public enum AdState {
        NONE,
        LOADING,
        LOADED,
        SHOWING
    }

    // Whether the Unity player classes are available at runtime
    private static final boolean IS_UNITY_ENVIRONMENT;
    static {
        // Probed once when the class loads; sendMessageToUnity reaches the UnityPlayer call only
        // when this is true and logs the message otherwise.
        boolean isUnity;
        try {
            Class.forName("com.unity3d.player.UnityPlayer");
            isUnity = true;
        } catch (ClassNotFoundException e) {
            isUnity = false;
        }
        IS_UNITY_ENVIRONMENT = isUnity;
    }

    /**
     * Both fields hold the constructor's gameObjectName: one is the logcat tag, the other the
     * UnitySendMessage target object.
     */
    private final String TAG;
    private final String UNITY_GAME_OBJECT_NAME;

    /**
     * Held weakly so this object does not keep the activity alive; each method that needs it gives
     * up when it has been cleared.
     */
    private final WeakReference<Activity> unityActivityRef;

    private ITestListener testListener;

    // --- DATA fields ---
    private NativeAd ad;
    /**
     * Created lazily on the first inflation and reused afterwards.
     */
    private LayoutInflater inflater;
    /**
     * Root of the inflated layout, cached after the first successful inflation; later loadAd calls
     * reuse it, so their layoutName and marginPadding are ignored.
     */
    private ViewGroup adParentView;
    /**
     * Screen bounds in pixels, read once on the first showAd and kept afterwards.
     */
    private Rect screenRect;

    /**
     * Set on every loadAd but applied to the image views only when the view holder is built, that
     * is on the first inflation.
     */
    private ImageView.ScaleType requestedImageScaleType;

    private AdViewHolder viewHolder;

    public ZativeAd(String gameObjectName, Activity activity) {
        TAG = gameObjectName;
        UNITY_GAME_OBJECT_NAME = gameObjectName;
        this.unityActivityRef = new WeakReference<>(activity);
    }

    public void setTestListener(ITestListener listener) {
        this.testListener = listener;
    }


    // --- Configuration ---
    private int showCloseDelayMillis;
    private int enableCloseDelayMillis;
    private boolean isSupportMedia = true;
    private boolean isDebug = false;

    // --- Ad State ---
    public volatile AdState state = AdState.NONE;

    // --- COUNTDOWN FEATURES fields ---
    private Handler countdownHandler;
    /**
     * The starting count is kept apart from the running count so that each showAd restarts the
     * countdown from the full value.
     */
    private int initialCountdownSeconds;
    private int countdownSeconds;

    /**
     * Caches the child views found once per inflated layout, so each new ad is bound without
     * repeating the lookups.
     */
    private static class AdViewHolder {
        NativeAdView adView;
        TextView headlineView;
        TextView bodyView;
        TextView callToActionView;
        ImageView iconView;
        ImageView adImage;
        MediaView mediaView;
        RatingBar ratingBar;
        TextView advertiserView;
        LinearLayout timeGroup;
        TextView timeRemainingText;
        ImageView timeClose;
    }

    // --- Runnable COUNTDOWN ---
    private final Runnable showCloseButtonRunnable = () -> {
        AdViewHolder holder = getViewHolder();
        if (holder != null && holder.timeClose != null) {
            holder.timeClose.animate().alpha(1.0f).setDuration(300).start();
        }
    };

    /**
     * Setting a click listener makes the view clickable again, undoing the setClickable(false)
     * from setupCountdown and showAd; a tap tears the ad down and sends OnAdDestroyed.
     */
    private final Runnable enableCloseButtonRunnable = () -> {
        AdViewHolder holder = getViewHolder();
        if (holder != null && holder.timeClose != null) {
            holder.timeClose.setOnClickListener(v -> {
                // Khi người dùng bấm, chúng ta sẽ gọi destroyAd.
                destroyAd(true);
            });
        }
    };

    /**
     * Each tick shows the current count, decrements it and reposts itself one second later; once
     * the count reaches zero it hides the text and sends OnAdCanClose. With a count of 3 the text
     * reads 3, 2 and 1 at 0, 1 and 2 seconds, and at 3 seconds it is hidden and the message sent.
     * Clearing countdownHandler stops the chain.
     */
    private final Runnable updateTimerTextRunnable = new Runnable() {
        @Override
        public void run() {
            AdViewHolder holder = getViewHolder();
            if (holder != null && holder.timeRemainingText != null && countdownSeconds > 0) {
                holder.timeRemainingText.setText(String.format(Locale.US, "%ds remaining", countdownSeconds));
                countdownSeconds--;
                if (countdownHandler != null) {
                    countdownHandler.postDelayed(this, 1000);
                }
            } else {
                if (holder != null && holder.timeRemainingText != null) {
                    holder.timeRemainingText.setVisibility(View.GONE);
                    sendMessageToUnity("OnAdCanClose", "");
                }
            }
        }
    };

    // ====================================================================
    // INTERNAL LOGIC
    // ====================================================================

    /**
     * Load an ad. Auto destroy ad when load a new ad
     *
     * @param marginPadding top margin of the ad_layout view, in pixels
     * @param showCloseDelaySeconds delay time show close
     * @param enableCloseDelaySeconds delay time enable close
     * @param isSupportMedia flag means _Media or _Picture
     */
    public void loadAd(String adUnitId, String layoutName, int mediaAspectRatio, int targetScaleType,
        int showCloseDelaySeconds, int enableCloseDelaySeconds, int marginPadding, boolean isSupportMedia, boolean isDebug) {

        // Stored first, so the rejection logs below already follow the flag of this call.
        this.isDebug = isDebug;

        // Only a load in progress is rejected; from LOADED or SHOWING a new load proceeds, and the
        // arriving ad replaces the current one in the forNativeAd callback.
        if (this.state == AdState.LOADING) {
            if (this.isDebug) Log.w(TAG, "loadAd called but ad is current state: " + this.state + " --> Wait");
            return;
        }

        // Set state
        this.state = AdState.LOADING;
        if (this.isDebug) Log.i(TAG, "loadAd: State changed to LOADING.");

        // Each failure path before the request sends OnAdFailedToLoad and puts state back to NONE,
        // so the caller may retry.
        Activity activity = getActivity();
        if (activity == null) {
            if (this.isDebug) Log.e(TAG, "Activity is null, cannot load ad.");
            sendMessageToUnity("OnAdFailedToLoad", "Activity is null");
            this.state = AdState.NONE; // Reset on error
            return;
        }

        // 0 maps to FIT_CENTER, 1 to CENTER_INSIDE, and any other value, negatives included, to
        // CENTER_CROP.
        if (targetScaleType == 0) this.requestedImageScaleType = ImageView.ScaleType.FIT_CENTER;
        else if (targetScaleType == 1) this.requestedImageScaleType = ImageView.ScaleType.CENTER_INSIDE;
        else this.requestedImageScaleType = ImageView.ScaleType.CENTER_CROP;

        // --- Initialize  ---
        this.showCloseDelayMillis = showCloseDelaySeconds * 1000;
        this.enableCloseDelayMillis = enableCloseDelaySeconds * 1000;
        this.isSupportMedia = isSupportMedia;

        // Inflation, the request and all callbacks run on the UI thread; the caller returns at
        // once with state already LOADING.
        activity.runOnUiThread(() -> {
            // Inflate xml
            if (adParentView == null) {
                if (this.isDebug) Log.i(TAG, "Layout is not cached. Inflating '" + layoutName + ".xml' for the first time.");
                Resources resources = activity.getResources();
                // The layout is resolved by name at runtime, and getIdentifier returns 0 when no
                // layout of that name exists in the package.
                int layoutId = resources.getIdentifier(layoutName, "layout", activity.getPackageName());

                if (layoutId == 0) {
                    String errorMsg = "Layout resource '" + layoutName + ".xml' not found.";
                    if (this.isDebug) Log.e(TAG, errorMsg);
                    sendMessageToUnity("OnAdFailedToLoad", errorMsg);
                    this.state = AdState.NONE;
                    return;
                }
                if (inflater == null) inflater = LayoutInflater.from(activity);
                // Inflated with a null root, so the root's XML layout params are dropped; showAd
                // supplies FrameLayout params when it adds the view.
                adParentView = (ViewGroup) inflater.inflate(layoutId, null);

                NativeAdView adView = adParentView.findViewById(R.id.native_ad_view);
                if (adView == null) {
                    String errorMsg = "CRITICAL: NativeAdView with ID 'native_ad_view' not found in layout '" + layoutName + ".xml'.";
                    if (this.isDebug) Log.e(TAG, errorMsg);
                    sendMessageToUnity("OnAdFailedToLoad", errorMsg);
                    this.state = AdState.NONE;
                    // Cleared so that the next loadAd inflates again instead of reusing a layout
                    // that has no ad view.
                    adParentView = null;
                    return;
                }

                // --- margin top ---
                if (marginPadding > 0) {
                    // ID of ad_layout
                    LinearLayout adLayout = adView.findViewById(R.id.ad_layout);
                    // A missing ad_layout or layout params without margins only logs, and the load
                    // goes on without the margin.
                    if (adLayout != null) {
                        ViewGroup.LayoutParams params = adLayout.getLayoutParams();

                        if (params instanceof ViewGroup.MarginLayoutParams) {
                            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
                            marginParams.topMargin = marginPadding;
                            adLayout.setLayoutParams(marginParams);
                        } else {
                            if (this.isDebug) Log.e(TAG, "Layout ad_layout the parameters are NOT of the correct type to support margins");
                        }
                    } else {
                        if (this.isDebug) Log.e(TAG, "Layout ad_layout NOT FOUND.");
                    }
                }

                // createAndCacheViewHolder sets scale types on ad_image and ad_media with no null
                // checks, so the layout must contain both views.
                this.viewHolder = createAndCacheViewHolder(adView);
            } else {
                if (this.isDebug) Log.i(TAG, "Layout is already cached. Reusing existing view.");
            }

            // The aspect ratio integer is passed to the SDK unchanged as its media aspect ratio
            // constant.
            NativeAdOptions adOptions = new NativeAdOptions.Builder()
                    .setMediaAspectRatio(mediaAspectRatio)
                    .build();

            AdLoader.Builder builder = new AdLoader.Builder(activity, adUnitId)
                    .withNativeAdOptions(adOptions);

            // Runs when an ad arrives; the previous ad is destroyed and its countdown cancelled
            // before the new ad takes its place.
            builder.forNativeAd(nativeAd -> {
                // Destroy ad cache before, with the old ad's countdown
                if (this.ad != null) this.ad.destroy();
                cancelAndDestroyCountdown();

                this.ad = nativeAd;

                // Listener for paid event
                this.ad.setOnPaidEventListener(adValue -> {
                    try {
                        JSONObject adValueJson = new JSONObject();
                        adValueJson.put("valueMicros", adValue.getValueMicros());
                        adValueJson.put("precision", adValue.getPrecisionType());
                        adValueJson.put("currencyCode", adValue.getCurrencyCode());
                        sendMessageToUnity("OnAdPaid", adValueJson.toString());
                    } catch (JSONException e) {
                        if (this.isDebug) Log.e(TAG, "Could not create AdValue JSON: " + e.getMessage());
                    }
                });

                try {
                    // Binding data to correct View IDs in XML
                    populateNativeAdView(this.ad, getViewHolder());

                    // A countdown runs only when either delay is positive; with both at zero the
                    // timer group is hidden and the close icon keeps whatever state the layout
                    // gave it.
                    if (showCloseDelayMillis > 0 || enableCloseDelayMillis > 0) {
                        setupCountdown(getViewHolder());
                        if (getViewHolder().timeGroup != null) getViewHolder().timeGroup.setVisibility(View.VISIBLE);
                    } else {
                        if (getViewHolder().timeGroup != null) getViewHolder().timeGroup.setVisibility(View.GONE);
                    }

                    // The payload carries responseId and the mediation adapter class name, or is
                    // an empty JSON object when the ad has no response info.
                    JSONObject loadedAdInfo = new JSONObject();
                    ResponseInfo responseInfo = this.ad.getResponseInfo();
                    if (responseInfo != null) {
                        loadedAdInfo.put("responseId", responseInfo.getResponseId());
                        loadedAdInfo.put("mediationName", responseInfo.getMediationAdapterClassName());
                    }

                    this.state = AdState.LOADED;
                    if (this.isDebug) Log.i(TAG, "Ad loaded successfully. State changed to LOADED.");
                    sendMessageToUnity("OnAdLoaded", loadedAdInfo.toString());

                } catch (Exception e) {
                    if (this.isDebug) Log.e(TAG, "Error populating native ad view.", e);
                    sendMessageToUnity("OnAdFailedToLoad", "Layout inflation or view population failed. Check XML IDs.");
                    this.state = AdState.NONE;
                }
            });

            // A load failure resets state so that loadAd may be called again; clicks and
            // impressions are forwarded with an empty payload.
            AdListener adListener = new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    state = AdState.NONE;
                    if (isDebug) Log.e(TAG, "onAdFailedToLoad: " + adError.getMessage() + ". State reset to NONE.");
                    sendMessageToUnity("OnAdFailedToLoad", adError.getMessage());
                }
                @Override
                public void onAdClicked() { sendMessageToUnity("OnAdClicked", ""); }
                @Override
                public void onAdImpression() { sendMessageToUnity("OnAdImpression", ""); }
            };

            // Starts the request; its result comes back through forNativeAd or onAdFailedToLoad.
            builder.withAdListener(adListener).build().loadAd(new AdRequest.Builder().build());
        });
    }

    /**
     * Places the cached layout on the decor view at left x, top y with the given width and height,
     * all in pixels.
     */
    public void showAd(int x, int y, int width, int height) {
        if (this.state != AdState.LOADED) {
            if (this.isDebug) Log.w(TAG, "showAd failed: ad is not loaded. Current state: " + this.state);
            sendMessageToUnity("OnAdFailedToShow", "Ad is not loaded. Current state: " + this.state);
            return;
        }

        if (this.state == AdState.SHOWING) {
            if (this.isDebug) Log.w(TAG, "showAd failed: Ad is showing. Current state: " + this.state);
            return;
        }

        // Losing the activity here ends the ad as well, sending both OnAdFailedToShow and, if an
        // activity is still reachable, OnAdDestroyed.
        Activity activity = getActivity();
        if (activity == null) {
            if (this.isDebug) Log.e(TAG, "showAd failed: Activity is null.");
            sendMessageToUnity("OnAdFailedToShow", "Activity is null.");
            destroyAd(true);
            return;
        }

        activity.runOnUiThread(() -> {
            this.state = AdState.SHOWING;
            if (this.isDebug) Log.i(TAG, "showAd failed: Ad showing. State changed to SHOWING.");

            ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
            // A view with a parent cannot be added to another ViewGroup, so any earlier attachment
            // is removed first.
            final ViewGroup adViewToShow = this.adParentView;

            // --- detach from any previous parent ---
            if (adViewToShow.getParent() != null) {
                ((ViewGroup) adViewToShow.getParent()).removeView(adViewToShow);
            }

            // For x=100, y=200, width=300, height=250 the rectangle spans 100..400 across and
            // 200..450 down.
            Rect adRect = new Rect(x, y, x + width, y + height);

            // Get size device screen (only 1 times)
            if (screenRect == null) {
                // System display metrics are read once and then reused, so later showAd calls
                // compare against the first reading.
                DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
                screenRect = new Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
            }

            // Rect.intersects needs an overlap of positive area, so a placement only partly on
            // screen is still shown, while one that merely touches an edge fails: left -300 to
            // right 0 against a screen starting at 0 does not intersect.
            if (!Rect.intersects(adRect, screenRect)) {
                String errorMessage = String.format(Locale.US,
                        "Ad placement is entirely off-screen. AdRect: %s, ScreenRect: %s",
                        adRect.toShortString(), screenRect.toShortString()
                );
                if (this.isDebug) Log.e(TAG, "showAd failed: " + errorMessage);
                sendMessageToUnity("OnAdFailedToShow", errorMessage);
                destroyAd(true);
                return;
            }

            // --- Show view ---
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.leftMargin = x;
            params.topMargin = y;
            rootView.addView(adViewToShow, params);

            // Each show resets the running count and dims and disables the close icon, so a layout
            // shown again starts its countdown over.
            if (countdownHandler != null) {
                this.countdownSeconds = this.initialCountdownSeconds;

                AdViewHolder holder = getViewHolder();
                if (holder != null && holder.timeClose != null) {
                    holder.timeClose.setClickable(false);
                    holder.timeClose.setAlpha(0.4f);
                    holder.timeRemainingText.setVisibility(View.VISIBLE);
                }

                // Both delays count from the moment the view is added, not from the load. A delay
                // of 0 takes effect at once.
                if (showCloseDelayMillis >= 0) {
                    // Both runnables are posted relative to this moment rather than the load, so
                    // waiting between load and show does not shorten either delay.
                    countdownHandler.postDelayed(showCloseButtonRunnable, showCloseDelayMillis);
                }

                if (enableCloseDelayMillis >= 0) {
                    countdownHandler.postDelayed(enableCloseButtonRunnable, enableCloseDelayMillis);
                }

                // The first tick runs on the next loop pass and shows the full count.
                countdownHandler.post(updateTimerTextRunnable);
            }
        });
    }

    /**
     * Does nothing when no ad is held and state is NONE; otherwise it detaches the view, stops the
     * countdown, destroys the ad and resets state, keeping the cached layout and view holder for
     * the next load. The notify flag only controls the OnAdDestroyed message.
     */
    public void destroyAd(boolean notify) {
        if (this.state == AdState.NONE && this.ad == null) {
            return;
        }

        Activity activity = getActivity();
        if (activity == null) return;

        // The teardown runs on the UI thread, so it follows any UI task loadAd or showAd has
        // already posted.
        activity.runOnUiThread(() -> {
            // remove view from parent
            if (this.adParentView != null && this.adParentView.getParent() != null) {
                ((ViewGroup) this.adParentView.getParent()).removeView(this.adParentView);
            }

            cancelAndDestroyCountdown();

            if (this.ad != null) {
                // Call destroy sdk, NOT nil!
                this.ad.destroy();
                this.ad = null;
            }

            // The previous state is kept only for the log line.
            AdState oldState = this.state;
            this.state = AdState.NONE;
            if (this.isDebug) Log.i(TAG, "Ad destroyed. State changed from " + oldState + " to NONE.");

            if (notify) sendMessageToUnity("OnAdDestroyed", "");
        });
    }


    // ====================================================================
    // VIEW & HELPER METHODS
    // ====================================================================

    /**
     * Returns the cached view holder.
     */
    private AdViewHolder getViewHolder() {
        return viewHolder;
    }

    /**
     * Each child view is looked up by its fixed ID once; the holder is also set as the
     * NativeAdView's tag.
     */
    private AdViewHolder createAndCacheViewHolder(NativeAdView adView) {
        AdViewHolder holder = new AdViewHolder();
        holder.adView = adView;
        holder.headlineView = adView.findViewById(R.id.ad_headline);
        holder.bodyView = adView.findViewById(R.id.ad_body);
        holder.callToActionView = adView.findViewById(R.id.ad_call_to_action);
        holder.iconView = adView.findViewById(R.id.ad_app_icon);

        // --- scale type Image from feed ---
        holder.adImage = adView.findViewById(R.id.ad_image);
        holder.adImage.setScaleType(requestedImageScaleType);
        // --- scale type Image from media ---
        holder.mediaView = adView.findViewById(R.id.ad_media);
        holder.mediaView.setImageScaleType(requestedImageScaleType);


        holder.ratingBar = adView.findViewById(R.id.ad_stars);
        holder.advertiserView = adView.findViewById(R.id.ad_advertiser);
        holder.timeGroup = adView.findViewById(R.id.ad_time_group);
        holder.timeRemainingText = adView.findViewById(R.id.ad_time_remaining);
        holder.timeClose = adView.findViewById(R.id.ad_time_close);
        adView.setTag(holder);


        return holder;
    }

    /**
     * Registering the asset views with the NativeAdView lets the SDK attribute clicks and
     * impressions to them; setNativeAd comes last, after every asset view is registered and
     * filled.
     */
    private void populateNativeAdView(NativeAd nativeAd, AdViewHolder holder) {
        holder.adView.setHeadlineView(holder.headlineView);
        holder.adView.setBodyView(holder.bodyView);
        holder.adView.setCallToActionView(holder.callToActionView);
        holder.adView.setIconView(holder.iconView);
        holder.adView.setStarRatingView(holder.ratingBar);
        holder.adView.setAdvertiserView(holder.advertiserView);

        // The headline is set without a visibility check and is expected to be present, unlike the
        // optional texts below.
        holder.headlineView.setText(nativeAd.getHeadline());

        setTextAndVisibility(holder.bodyView, nativeAd.getBody());
        setTextAndVisibility(holder.callToActionView, nativeAd.getCallToAction());
        setTextAndVisibility(holder.advertiserView, nativeAd.getAdvertiser());

        NativeAd.Image icon = nativeAd.getIcon();
        if (icon != null) {
            holder.iconView.setVisibility(View.VISIBLE);
            holder.iconView.setImageDrawable(icon.getDrawable());
        } else {
            holder.iconView.setVisibility(View.GONE);
        }

        // The rating bar is shown only when the ad has a star rating, otherwise hidden.
        Double starRating = nativeAd.getStarRating();
        if (starRating != null) {
            holder.ratingBar.setVisibility(View.VISIBLE);
            holder.ratingBar.setRating(starRating.floatValue());
        } else {
            holder.ratingBar.setVisibility(View.GONE);
        }

        // Default hide both
        holder.adImage.setVisibility(View.GONE);
        holder.mediaView.setVisibility(View.GONE);

        MediaContent mediaContent = nativeAd.getMediaContent();
        // In media mode the MediaView gets the media content and is registered, and the main
        // image, if any, is also shown in adImage; in picture mode only the first entry of
        // getImages is shown and no MediaView is registered.
        if (this.isSupportMedia) {
            if (mediaContent != null) {
                holder.mediaView.setMediaContent(mediaContent);
                holder.mediaView.setVisibility(View.VISIBLE);
                holder.adView.setMediaView(holder.mediaView);

                Drawable mainImage = mediaContent.getMainImage();
                if (mainImage != null) {
                    holder.adImage.setImageDrawable(mainImage);
                    holder.adImage.setVisibility(View.VISIBLE);
                }
            }
        } else {
            List<NativeAd.Image> images = nativeAd.getImages();
            // getImages must return a list, since isEmpty is called on it without a null check.
            if (!images.isEmpty() && images.get(0) != null) {
                holder.adImage.setVisibility(View.VISIBLE);
                holder.adImage.setImageDrawable(images.get(0).getDrawable());
            }
        }

        holder.adView.setNativeAd(nativeAd);
    }

    /**
     * A new main-looper handler is created for each bound ad, and the count starts at the larger
     * delay in whole seconds; a show delay of 2000 and an enable delay of 5000 give 5. timeClose
     * and timeRemainingText must exist in the layout here.
     */
    private void setupCountdown(AdViewHolder holder) {
        this.countdownHandler = new Handler(Looper.getMainLooper());
        int maxDelaySeconds = Math.max(this.showCloseDelayMillis, this.enableCloseDelayMillis) / 1000;
        this.initialCountdownSeconds = maxDelaySeconds;
        this.countdownSeconds = maxDelaySeconds;
        holder.timeClose.setVisibility(View.VISIBLE);
        holder.timeClose.setAlpha(0.4f);
        holder.timeClose.setClickable(false);
        holder.timeRemainingText.setVisibility(View.VISIBLE);
        holder.timeRemainingText.setText(String.format(Locale.US, "%ds remaining", countdownSeconds));
    }

    private void cancelAndDestroyCountdown() {
        if (countdownHandler != null) {
            // Passing null removes every pending runnable and message, which stops the
            // close-button timers and the tick chain.
            countdownHandler.removeCallbacksAndMessages(null);
            // Cleared so that showAd skips the countdown and a pending tick stops reposting.
            countdownHandler = null;
        }
    }

    /**
     * A null or empty text hides the view rather than showing a blank line; any old text stays in
     * the hidden view.
     */
    private void setTextAndVisibility(TextView view, String text) {
        if (text == null || text.isEmpty()) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        }
    }

    // ====================================================================
    // UNITY BRIDGE
    // ====================================================================
    private Activity getActivity() {
        // Returns null once the activity has been collected, and callers treat that as a failure.
        return unityActivityRef.get();
    }

    /**
     * Messages are always posted to the UI thread, even when called from it, so they run after the
     * current task; they are dropped silently when no activity is reachable.
     */
    private void sendMessageToUnity(String methodName, String message) {
        Activity activity = getActivity();
        if (activity == null) return;

        activity.runOnUiThread(() -> {
            if (testListener != null) testListener.onSendMessage(methodName, message);

            if (IS_UNITY_ENVIRONMENT) {
                // Unity is present, safe to call UnitySendMessage directly
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, methodName, message);
            } else {
                // Not in a Unity environment.
                Log.d(TAG, "Intercepted UnitySendMessage: " + methodName + " -> " + message);
            }
        });
    }
}
