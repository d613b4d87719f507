/*
 * Stand-in for the AppLovin MAX SDK, an ad service that is not part of this build: the view that
 * holds a bound ad layout.
 */
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MaxNativeAdView extends FrameLayout {
    private final MaxNativeAdViewBinder binder;

    public MaxNativeAdView(MaxNativeAdViewBinder binder, Context context) {
        super(context);
        this.binder = binder;
        addView(binder.mainView);
    }

    TextView getTitleTextView() {
        return findViewById(binder.titleTextViewId);
    }

    Button getCallToActionButton() {
        return findViewById(binder.callToActionButtonId);
    }
}
