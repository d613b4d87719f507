/*
 * Runs work on the main thread through the implementation that PluginManager registers.
 */
package com.synero.core

import com.synero.core.internal.ThreadImpl

object Thread {
    private lateinit var _impl: ThreadImpl

    fun registerImpl(impl: ThreadImpl) {
        _impl = impl
    }

    fun <T> runOnMainThread(callable: () -> T): T = _impl.runOnMainThread(callable)
}
