// Stand-in for the RxLife coroutine library's LifecycleOwner.rxLifeScope (not served): a scope that is
// cancelled when the owner is destroyed.
package androidx.lifecycle

import com.rxlife.coroutine.RxLifeScope

val LifecycleOwner.rxLifeScope: RxLifeScope
    get() = RxLifeScope().also { scope ->
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) scope.cancel()
        })
    }
