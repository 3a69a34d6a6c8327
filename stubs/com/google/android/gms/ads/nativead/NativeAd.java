// Stand-in for the Google Mobile Ads SDK (an ad service): a native ad filled from one entry of the
// stand-in's inventory. Images are colours ("#RRGGBB"), each a drawable of that one colour; a field
// that the entry leaves out is null (images: an empty list; no media content without mediaImage).
package com.google.android.gms.ads.nativead;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Built here from one inventory JSON entry; in the SDK, NativeAd is abstract and only the SDK
 * creates instances.
 */
public class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public static class Image {
        private final Drawable drawable;

        Image(String colour) {
            this.drawable = new ColorDrawable(Color.parseColor(colour));
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }

    private final AdListener adListener;
    private final String headline;
    private final String body;
    private final String callToAction;
    private final String advertiser;
    private final Double starRating;
    private final Image icon;
    private final List<Image> images = new ArrayList<>();
    private final MediaContent mediaContent;
    private final ResponseInfo responseInfo;
    private final AdValue paidValue;
    private OnPaidEventListener onPaidEventListener;
    private boolean impressionRecorded;
    private boolean destroyed;

    public NativeAd(JSONObject entry, AdListener adListener) {
        this.adListener = adListener;
        headline = text(entry, "headline");
        body = text(entry, "body");
        callToAction = text(entry, "callToAction");
        advertiser = text(entry, "advertiser");
        starRating = entry.isNull("starRating") ? null : entry.optDouble("starRating");
        icon = entry.isNull("icon") ? null : new Image(entry.optString("icon"));
        JSONArray colours = entry.optJSONArray("images");
        for (int i = 0; colours != null && i < colours.length(); i++) {
            images.add(new Image(colours.optString(i)));
        }
        mediaContent = entry.isNull("mediaImage") ? null
                : new MediaContent(new Image(entry.optString("mediaImage")).getDrawable());
        responseInfo = new ResponseInfo(text(entry, "responseId"), text(entry, "mediationAdapterClassName"));
        JSONObject paid = entry.optJSONObject("paid");
        paidValue = paid == null ? null
                : new AdValue(paid.optLong("valueMicros"), paid.optInt("precision"), text(paid, "currencyCode"));
    }

    private static String text(JSONObject entry, String key) {
        return entry.isNull(key) ? null : entry.optString(key);
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public Double getStarRating() {
        return starRating;
    }

    public Image getIcon() {
        return icon;
    }

    public List<Image> getImages() {
        return images;
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.onPaidEventListener = listener;
    }

    /**
     * Only sets a flag that silences later impression and click callbacks; the SDK's destroy also
     * releases the ad's resources.
     */
    public void destroy() {
        destroyed = true;
    }

    /** The ad was seen: one impression, then its paid value. A destroyed ad sends nothing. */
    void recordImpression() {
        if (destroyed || impressionRecorded) return;
        impressionRecorded = true;
        adListener.onAdImpression();
        if (onPaidEventListener != null && paidValue != null) onPaidEventListener.onPaidEvent(paidValue);
    }

    void recordClick() {
        if (!destroyed) adListener.onAdClicked();
    }
}
