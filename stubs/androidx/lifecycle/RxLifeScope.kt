// Stand-in for RxLife's LifecycleOwner.rxLifeScope (not served): cancelled when the owner is destroyed.
package androidx.lifecycle

import com.rxlife.coroutine.RxLifeScope

val LifecycleOwner.rxLifeScope: RxLifeScope
    get() = RxLifeScope().also { scope ->
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) scope.cancel()
        })
    }
