/*
 * Robolectric tests of NativeAdBridge: ad containers are read from the activity's content through
 * Host.ads, and load attempts are counted from the NativeBridge log, with the clock moved on to
 * reach retries.
 */
package com.synero.ads

import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.synero.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeAdBridgeTest {
    private fun failures(id: String) = Host.logs("NativeBridge").count { it.contains("Load FAILED ($id)") }

    @Test
    fun showNativeAdOverlaysTheRenderedAdAndASecondShowReplacesIt() {
        val activity = Host.launch().get()
        NativeAdBridge.ShowNativeAd(activity, "shown", "unit-1", 10, 20, 300, 250)
        Host.idle()
        val first = Host.ads(activity).single()
        // A second show under the same id puts a new container in place of the first, with the new
        // margins, size and ad unit id, shown by the view with id 1002.
        NativeAdBridge.ShowNativeAd(activity, "shown", "unit-2", 30, 40, 200, 150)
        Host.idle()
        val container = Host.ads(activity).single()
        assertNotSame(first, container)
        val params = container.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(30, 40, 200, 150), listOf(params.leftMargin, params.topMargin, params.width, params.height))
        assertEquals("unit-2", container.findViewById<TextView>(1002).text.toString())
        assertEquals("Install", container.findViewById<Button>(1004).text.toString())
        NativeAdBridge.HideAd(activity, "shown")
        Host.idle()
        assertEquals(listOf<FrameLayout>(), Host.ads(activity))
    }

    @Test
    fun aFailedLoadRetriesWithBackoffAtMostTenTimes() {
        val activity = Host.launch().get()
        // An empty ad unit id fails to load.
        NativeAdBridge.ShowNativeAd(activity, "failing", "", 0, 0, 100, 100)
        Host.idle()
        assertEquals(1, failures("failing"))
        // No retry within 1 s; the first comes 2 s after the failure, the next 4 s after that,
        // each wait doubling.
        Host.idle(1)
        assertEquals(1, failures("failing"))
        Host.idle(1)
        assertEquals(2, failures("failing"))
        Host.idle(4)
        assertEquals(3, failures("failing"))
        // 8 + 16 + 32 and then 64 seconds for each of the last five retries.
        Host.idle(8 + 16 + 32 + 64 * 5 - 1)
        assertEquals(10, failures("failing"))
        // The tenth retry is the eleventh failure; after it no more are made, even 600 s on.
        Host.idle(1)
        assertEquals(11, failures("failing"))
        Host.idle(600)
        assertEquals(11, failures("failing"))
        NativeAdBridge.HideAd(activity, "failing")
        Host.idle()
    }

    @Test
    fun hideAdCancelsAPendingRetry() {
        val activity = Host.launch().get()
        NativeAdBridge.ShowNativeAd(activity, "hidden", "", 0, 0, 100, 100)
        Host.idle()
        // Hiding before the 2 s retry cancels it and logs that once.
        NativeAdBridge.HideAd(activity, "hidden")
        Host.idle(120)
        assertEquals(1, failures("hidden"))
        assertEquals(listOf("JAVA: Canceled pending retry for hidden"), Host.logs("NativeBridge").filter { it.contains("Canceled") })
    }
}
