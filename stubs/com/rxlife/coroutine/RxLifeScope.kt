// Stand-in for RxLife's RxLifeScope (not served): main-thread coroutines, errors to onError or the log.
package com.rxlife.coroutine

import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class RxLifeScope {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun launch(block: suspend CoroutineScope.() -> Unit): Job = launch(block, null)

    /**
     * Unlike RxLife's launch, this one takes no onStart or onFinally callbacks.
     */
    fun launch(block: suspend CoroutineScope.() -> Unit, onError: ((Throwable) -> Unit)?): Job = scope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            onError?.invoke(e) ?: Log.e("RxLifeScope", "coroutine failed", e)
        }
    }

    fun cancel() = scope.cancel()
}
