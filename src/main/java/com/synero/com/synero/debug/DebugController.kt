/*
 * Shows and hides the debug overlay, a BlankFragment laid over the activity's content.
 */
package com.synero.com.synero.debug

import android.app.Activity
import com.synero.debug.BlankFragment

/**
 * Activity.fragmentManager and the android.app fragment classes are deprecated platform APIs.
 */
@Suppress("DEPRECATION")
class DebugController(private val _activity: Activity) {
    companion object {
        const val kFragmentTag = "debug_view"
    }

    private val _fragmentManager get() = _activity.fragmentManager

    /**
     * The first call adds a new BlankFragment over android.R.id.content; later calls only show the
     * one found by tag, so the overlay is never stacked twice.
     */
    fun showDebugView() {
        val fragment = _fragmentManager.findFragmentByTag(kFragmentTag)
        val transaction = _fragmentManager.beginTransaction()
        if (fragment == null) {
            transaction.add(android.R.id.content, BlankFragment.newInstance(), kFragmentTag)
        } else {
            transaction.show(fragment)
        }
        // commitNow applies the change at once, so isDebugViewVisible sees it right after this
        // returns.
        transaction.commitNow()
    }

    fun hideDebugView() {
        // Hiding before any show finds no fragment and does nothing.
        val fragment = _fragmentManager.findFragmentByTag(kFragmentTag) ?: return
        _fragmentManager.beginTransaction().hide(fragment).commitNow()
    }

    fun isDebugViewVisible(): Boolean {
        val fragment = _fragmentManager.findFragmentByTag(kFragmentTag)
        return fragment != null && fragment.isAdded && !fragment.isHidden
    }
}
