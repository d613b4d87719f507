/*
 * Stand-in for the AppLovin MAX SDK, an ad service that is not part of this build: why an ad did
 * not load.
 */
package com.applovin.mediation;

public class MaxError {
    private final int code;

    public MaxError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
