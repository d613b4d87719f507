/*
 * Stand-in for the AppLovin MAX SDK, an ad service that is not part of this build: the assets of a
 * native ad.
 */
package com.applovin.mediation.nativeAds;

public class MaxNativeAd {
    private final String title;
    private final String callToAction;

    public MaxNativeAd(String title, String callToAction) {
        this.title = title;
        this.callToAction = callToAction;
    }

    public String getTitle() {
        return title;
    }

    public String getCallToAction() {
        return callToAction;
    }
}
