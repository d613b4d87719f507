/*
 * Loads AppLovin MAX native ads under caller-chosen ids, builds each ad's layout in code, binds it
 * to the SDK by reflection and overlays it on the activity at a given pixel rectangle.
 * ShowNativeAd reuses an id's loader for the same ad unit and rectangle, else creates one, and
 * asks it for an ad. On success the listener extracts the native ad, builds and renders a view,
 * and hands it to ShowAdOnScreen. Failures go to HandleLoadFailed, which schedules backoff retries
 * on a main-looper handler. All state is held in static maps keyed by the same id, and HideAd
 * clears every one of them for that id.
 */
package com.synero.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class NativeAdBridge {
    private static final String TAG = "NativeBridge";

    // Maps
    private static Map<String, MaxNativeAdLoader> loaders = new HashMap<>();
    /**
     * The ad unit and rectangle that each id's loader and its listener were made for.
     */
    private static Map<String, String> requests = new HashMap<>();
    /**
     * The ad currently on screen for each id, kept so it can be destroyed through its loader when
     * replaced or hidden.
     */
    private static Map<String, MaxAd> loadedAds = new HashMap<>();
    /**
     * The wrapper FrameLayout added to the activity's content for each id; ShowAdOnScreen replaces
     * it and RemoveContainer detaches it.
     */
    private static Map<String, FrameLayout> containers = new HashMap<>();

    // Retry
    private static Map<String, Integer> retryAttempts = new HashMap<>();
    /**
     * Once an id has failed this many times in a row, no further retry is scheduled until a
     * success or a fresh loader resets its counter.
     */
    private static final int MAX_RETRIES = 10;
    /**
     * Bound to the main looper so delayed retries call loadAd on the UI thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds at most one pending retry per id so it can be cancelled or replaced.
     */
    private static Map<String, Runnable> retryRunnables = new HashMap<>();

    // ID Views (Immutable values)
    private static final int ID_ICON = 1001;
    /**
     * These ids, together with ID_ICON, serve both as RelativeLayout rule anchors and as the view
     * ids given to the binder builder, so they must stay distinct within the layout.
     */
    private static final int ID_TITLE = 1002;
    private static final int ID_MEDIA = 1003;
    private static final int ID_CTA = 1004;
    private static final int ID_OPTIONS = 1005;

    /**
     * Rounds dp times screen density, e.g. 35 dp at density 2.75 gives 96.25, stored as 96 px.
     */
    private static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * left, top, width and height are raw pixels used directly as layout params and margins, not
     * converted with dpToPx.
     */
    public static void ShowNativeAd(final Activity activity, final String uniqueId, final String adUnitId, final int left, final int top, final int width, final int height) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String request = adUnitId + " " + left + " " + top + " " + width + " " + height;
                if (loaders.containsKey(uniqueId) && request.equals(requests.get(uniqueId))) {
                    // Reuse loader
                } else {
                    // The listener keeps this call's arguments, so a call with another ad unit or
                    // rectangle replaces the loader, destroying the old one.
                    if (loaders.containsKey(uniqueId)) loaders.get(uniqueId).destroy();
                    requests.put(uniqueId, request);
                    // A new loader starts with a zero failure count, so its first failure waits 2
                    // s.
                    retryAttempts.put(uniqueId, 0);
                    MaxNativeAdLoader loader = new MaxNativeAdLoader(adUnitId, activity);
                    loader.setNativeAdListener(new MaxNativeAdListener() {
                        @Override
                        public void onNativeAdLoaded(MaxNativeAdView nativeAdView, MaxAd maxAd) {
                            // A success resets the count, so a later failure restarts the backoff
                            // at 2 s rather than continuing from the old count.
                            retryAttempts.put(uniqueId, 0);
                            try {
                                // A null result means no native ad object could be found, which is
                                // handled like a load failure and retried.
                                Object realNativeAd = ExtractRealNativeAd(maxAd);
                                if (realNativeAd != null) {
                                    MaxNativeAdView manualAdView = CreateManualNativeAdView(activity, realNativeAd);

                                    if (manualAdView != null) {
                                        // Fills the bound subviews of the manual layout with this
                                        // ad's assets before it is placed on screen.
                                        loaders.get(uniqueId).render(manualAdView, maxAd);
                                        ShowAdOnScreen(activity, uniqueId, manualAdView, maxAd, left, top, width, height);
                                    } else {
                                        // A null view means building the layout threw; it counts
                                        // as a failure so a retry is scheduled.
                                        HandleLoadFailed(activity, uniqueId);
                                    }
                                } else {
                                    HandleLoadFailed(activity, uniqueId);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "JAVA: Render Error: " + e.getMessage());
                                HandleLoadFailed(activity, uniqueId);
                            }
                        }
                        @Override
                        public void onNativeAdLoadFailed(String s, MaxError maxError) {
                            Log.e(TAG, "JAVA: Load FAILED (" + uniqueId + ") Code: " + maxError.getCode());
                            HandleLoadFailed(activity, uniqueId);
                        }
                        @Override public void onNativeAdClicked(MaxAd ad) {}
                        @Override public void onNativeAdExpired(MaxAd ad) {}
                    });
                    loaders.put(uniqueId, loader);
                }
                // Runs for both new and reused loaders; each success replaces the ad already shown
                // for this id through ShowAdOnScreen.
                loaders.get(uniqueId).loadAd();
            }
        });
    }

    /**
     * A missing count is read as 0, e.g. after HideAd. Delay is 2^min(6, count) seconds: count 1
     * gives 2 s, 5 gives 32 s, 6 through 10 give 64 s. Once count reaches 10, further failures
     * schedule nothing.
     */
    private static void HandleLoadFailed(final Activity activity, final String uniqueId) {
        int count = retryAttempts.containsKey(uniqueId) ? retryAttempts.get(uniqueId) : 0;
        if (count < MAX_RETRIES) {
            count++;
            retryAttempts.put(uniqueId, count);
            // Exponential backoff, capped at 64 seconds
            long delay = (long) Math.pow(2, Math.min(6, count)) * 1000;

            // Cancelling the earlier runnable keeps only one outstanding retry per id.
            if (retryRunnables.containsKey(uniqueId)) {
                handler.removeCallbacks(retryRunnables.get(uniqueId));
            }

            Runnable retryRun = new Runnable() {
                @Override
                public void run() {
                    // Drops itself from the map first, so the map never points to a runnable that
                    // has already run.
                    retryRunnables.remove(uniqueId);
                    // If HideAd removed the loader while this was pending, the retry does nothing.
                    if (loaders.containsKey(uniqueId)) {
                        loaders.get(uniqueId).loadAd();
                    }
                }
            };
            retryRunnables.put(uniqueId, retryRun);
            handler.postDelayed(retryRun, delay);
        }
    }

    /**
     * Builds a white RelativeLayout with the icon top-left and the title beside it at icon height.
     * A marker and the transparent options slot are stacked top-right, the CTA runs full width at
     * the bottom, and the media frame fills the space between. Returns null if any step throws.
     */
    private static MaxNativeAdView CreateManualNativeAdView(Activity activity, Object nativeAd) {
        try {
            // 1. CONTAINER
            int defaultPadding = dpToPx(activity, 4);
            int topSpacing = dpToPx(activity, 6);
            int iconSize = dpToPx(activity, 35);
            int ctaHeight = dpToPx(activity, 30);
            int logoTopMargin = 0;

            RelativeLayout rootLayout = new RelativeLayout(activity);
            rootLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));

            // --- ICON ---
            ImageView iconView = new ImageView(activity);
            iconView.setId(ID_ICON);
            iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            iconParams.setMargins(defaultPadding, topSpacing, defaultPadding, 0);
            rootLayout.addView(iconView, iconParams);

            // --- LOGO ADS CHOICES ---
            int logoSize = dpToPx(activity, 30);
            // This marker has no id and is never bound; the options frame added after it shares
            // its bounds and sits on top.
            FrameLayout logoBackground = new FrameLayout(activity);
            logoBackground.setBackgroundColor(Color.parseColor("#33CCCCCC"));
            TextView logoText = new TextView(activity);
            logoText.setText("▶");
            logoText.setTextColor(Color.DKGRAY);
            logoText.setGravity(Gravity.CENTER);
            logoText.setTextSize(12);
            logoBackground.addView(logoText);
            RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(logoSize, logoSize);
            logoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            logoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            logoParams.setMargins(0, logoTopMargin, 0, 0);
            rootLayout.addView(logoBackground, logoParams);

            // --- OPTION BUTTON ---
            FrameLayout optionsView = new FrameLayout(activity);
            optionsView.setId(ID_OPTIONS);
            optionsView.setBackgroundColor(Color.TRANSPARENT);
            RelativeLayout.LayoutParams optionsParams = new RelativeLayout.LayoutParams(logoSize, logoSize);
            optionsParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            optionsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            optionsParams.setMargins(0, logoTopMargin, 0, 0);
            rootLayout.addView(optionsView, optionsParams);

            // --- TITLE ---
            TextView titleView = new TextView(activity);
            titleView.setId(ID_TITLE);
            titleView.setTextSize(12);
            titleView.setTextColor(Color.BLACK);
            titleView.setMaxLines(2);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            titleView.setIncludeFontPadding(false);
            // Căn giữa title dựa theo Icon
            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, iconSize);
            titleParams.addRule(RelativeLayout.RIGHT_OF, ID_ICON);
            titleParams.setMargins(defaultPadding, 0, logoSize, 0);
            titleParams.addRule(RelativeLayout.ALIGN_TOP, ID_ICON);
            titleParams.addRule(RelativeLayout.ALIGN_BOTTOM, ID_ICON);
            rootLayout.addView(titleView, titleParams);

            // --- CTA BUTTON ---
            Button ctaButton = new Button(activity);
            ctaButton.setId(ID_CTA);
            ctaButton.setText("OPEN");
            ctaButton.setTextSize(10);
            // Zero padding and zero minimum heights let the button shrink to ctaHeight instead of
            // the theme's default minimum height.
            ctaButton.setPadding(0, 0, 0, 0);
            ctaButton.setMinHeight(0);
            ctaButton.setMinimumHeight(0);
            RelativeLayout.LayoutParams ctaParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ctaHeight);
            ctaParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rootLayout.addView(ctaButton, ctaParams);

            // --- MEDIA VIEW ---
            FrameLayout mediaView = new FrameLayout(activity);
            mediaView.setId(ID_MEDIA);
            RelativeLayout.LayoutParams mediaParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // Stretched vertically between the icon's bottom and the CTA's top; the 2-unit margins
            // are raw pixels, not dp.
            mediaParams.addRule(RelativeLayout.BELOW, ID_ICON);
            mediaParams.addRule(RelativeLayout.ABOVE, ID_CTA);
            mediaParams.setMargins(0, 2, 0, 2);
            rootLayout.addView(mediaView, mediaParams);

            // Bring to Front
            optionsView.bringToFront();
            titleView.bringToFront();

            // 3. BINDING (REFLECTION)
            Class<?> builderClass = Class.forName("com.applovin.mediation.nativeAds.MaxNativeAdViewBinder$Builder");
            Object builder = builderClass.getConstructor(View.class).newInstance(rootLayout);

            Method setTitle = FindMethod(builderClass, "setTitleTextViewId");
            Method setIcon = FindMethod(builderClass, "setIconImageViewId");
            Method setMedia = FindMethod(builderClass, "setMediaContentViewGroupId");
            // CTA and options setters use the fuzzy lookup, so a setter with a slightly different
            // name still binds.
            Method setCta = FindMethodSmart(builderClass, "setCallToActionButtonId", "CallToAction");
            Method setOptions = FindMethodSmart(builderClass, "setOptionsContentViewGroupId", "Options");

            if (setTitle != null) setTitle.invoke(builder, ID_TITLE);
            if (setIcon != null) setIcon.invoke(builder, ID_ICON);
            if (setMedia != null) setMedia.invoke(builder, ID_MEDIA);
            if (setCta != null) setCta.invoke(builder, ID_CTA);
            if (setOptions != null) setOptions.invoke(builder, ID_OPTIONS);

            // Any reflective failure here or below lands in the catch and yields null.
            Object binder = builderClass.getMethod("build").invoke(builder);

            Class<?> nativeAdViewClass = MaxNativeAdView.class;
            Class<?> binderInterfaceClass = Class.forName("com.applovin.mediation.nativeAds.MaxNativeAdViewBinder");

            Object[] args = new Object[] { binder, activity };

            // Creates the ad view through its (binder, Context) constructor, passing the activity
            // as the Context.
            return (MaxNativeAdView) nativeAdViewClass.getConstructor(binderInterfaceClass, Context.class).newInstance(args);

        } catch (Exception e) {
            Log.e(TAG, "JAVA: Manual Layout Build Failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Finds a public method with this exact name taking a single int, or returns null.
     */
    private static Method FindMethod(Class<?> clazz, String exactName) {
        try {
            return clazz.getMethod(exactName, int.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    // Tries the exact name first, then falls back to any single-int setter whose name contains the keyword
    private static Method FindMethodSmart(Class<?> clazz, String exactName, String keyword) {
        try {
            return clazz.getMethod(exactName, int.class);
        } catch (NoSuchMethodException e) {
            // Fallback takes the first public single-int method whose name contains the keyword,
            // ignoring case; with several matches the winner depends on getMethods order, which is
            // not fixed.
            for (Method method : clazz.getMethods()) {
                if (method.getName().toLowerCase().contains(keyword.toLowerCase())) {
                    Class<?>[] params = method.getParameterTypes();
                    if (params.length == 1 && params[0] == int.class) {
                        return method;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Destroys the previous ad for this id, records the new one and replaces the old container. It
     * then places the view at the given margins from the content area's top-left.
     */
    private static void ShowAdOnScreen(Activity activity, String uniqueId, View adView, MaxAd maxAd, int left, int top, int width, int height) {
        if (loadedAds.containsKey(uniqueId)) {
            loaders.get(uniqueId).destroy(loadedAds.get(uniqueId));
        }
        loadedAds.put(uniqueId, maxAd);

        RemoveContainer(activity, uniqueId);

        FrameLayout adContainer = new FrameLayout(activity);
        containers.put(uniqueId, adContainer);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = left; params.topMargin = top; params.gravity = Gravity.TOP | Gravity.LEFT;

        // A view can only have one parent, so it is detached first; otherwise addView throws
        // IllegalStateException.
        if (adView.getParent() != null) ((ViewGroup) adView.getParent()).removeView(adView);
        adContainer.addView(adView);
        // addContentView layers the container over the activity's existing content instead of
        // replacing it.
        activity.addContentView(adContainer, params);
    }

    /**
     * Removes the view, clears retry state, destroys the shown ad and the loader. With every
     * map entry for the id gone, a later ShowNativeAd starts a fresh loader at zero failures.
     */
    public static void HideAd(Activity activity, String uniqueId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RemoveContainer(activity, uniqueId);
                retryAttempts.remove(uniqueId);
                if (retryRunnables.containsKey(uniqueId)) {
                    handler.removeCallbacks(retryRunnables.get(uniqueId));
                    retryRunnables.remove(uniqueId);
                    Log.e(TAG, "JAVA: Canceled pending retry for " + uniqueId);
                }
                if (loaders.containsKey(uniqueId)) {
                    MaxNativeAdLoader loader = loaders.get(uniqueId);
                    if (loadedAds.containsKey(uniqueId)) {
                        loader.destroy(loadedAds.get(uniqueId));
                        loadedAds.remove(uniqueId);
                    }
                    loader.destroy();
                    loaders.remove(uniqueId);
                    requests.remove(uniqueId);
                }
            }
        });
    }

    /**
     * No-op when the id has no container. Otherwise it empties the container, detaches it from its
     * parent and forgets it.
     */
    private static void RemoveContainer(Activity activity, String uniqueId) {
        if (containers.containsKey(uniqueId)) {
            FrameLayout oldContainer = containers.get(uniqueId);
            oldContainer.removeAllViews();
            ViewGroup parent = (ViewGroup) oldContainer.getParent();
            if (parent != null) parent.removeView(oldContainer);
            containers.remove(uniqueId);
        }
    }

    /**
     * Calls the first public method whose return type name contains "MaxNativeAd", with no
     * arguments. If that call throws, the search stops and null is returned; null is also returned
     * when nothing matches.
     */
    private static Object ExtractRealNativeAd(Object nativeAdWrapper) {
        try {
            for (Method m : nativeAdWrapper.getClass().getMethods()) {
                if (m.getReturnType().getName().contains("MaxNativeAd")) return m.invoke(nativeAdWrapper);
            }
        } catch (Exception ignored) {}
        return null;
    }
}
