/*
 * Stand-in for the AppLovin MAX SDK, an ad service that is not part of this build. loadAd answers
 * on the main thread: an empty ad unit id fails to load, any other loads an ad titled with its ad
 * unit id. render writes the ad's title and call to action into the bound views.
 */
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;

public class MaxNativeAdLoader {
    /** The error code of a request that found no ad. */
    private static final int NO_FILL = 204;

    private final String adUnitId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MaxNativeAdListener listener;

    public MaxNativeAdLoader(String adUnitId, Context context) {
        this.adUnitId = adUnitId;
    }

    public void setNativeAdListener(MaxNativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                if (TextUtils.isEmpty(adUnitId)) {
                    listener.onNativeAdLoadFailed(adUnitId, new MaxError(NO_FILL));
                } else {
                    listener.onNativeAdLoaded(null, new MaxAd(new MaxNativeAd(adUnitId, "Install")));
                }
            }
        });
    }

    public boolean render(MaxNativeAdView view, MaxAd ad) {
        TextView title = view.getTitleTextView();
        Button callToAction = view.getCallToActionButton();
        if (title != null) title.setText(ad.getNativeAd().getTitle());
        if (callToAction != null) callToAction.setText(ad.getNativeAd().getCallToAction());
        return true;
    }

    public void destroy(MaxAd ad) {
    }

    /** Drops the listener and any answer still pending, so the loader reports nothing more. */
    public void destroy() {
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }
}
