/*
 * Runs a callable on the main looper and returns its result: at once when already on the main
 * thread, else by posting it and waiting for it.
 */
package com.synero.core.internal

import android.os.Handler
import android.os.Looper
import com.synero.core.ILogger
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

class ThreadImpl(private val _logger: ILogger) {
    private val _handler = Handler(Looper.getMainLooper())

    fun <T> runOnMainThread(callable: () -> T): T {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return callable()
        }
        val task = FutureTask(callable)
        _handler.post(task)
        try {
            return task.get()
        } catch (e: ExecutionException) {
            _logger.error("${ThreadImpl::class.java.name}: runOnMainThread", e)
            throw e.cause ?: e
        }
    }
}
