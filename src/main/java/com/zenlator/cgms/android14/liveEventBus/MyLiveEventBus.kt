/*
 * Keyed event channels built on LiveData.
 */
package com.zenlator.cgms.android14.liveEventBus

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * One observable per key. An observer gets only the values posted after it subscribed; a value can be
 * posted from any thread and is delivered on the main thread.
 */
object MyLiveEventBus {
    private val events = HashMap<String, Event<*>>()

    /**
     * Synchronized so that two threads asking for a new key get the same Event; the same key asked
     * for with different types shares one Event through the unchecked cast.
     */
    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun <T> get(key: String): Event<T> = events.getOrPut(key) { Event<T>() } as Event<T>

    fun <T> get(key: String, type: Class<T>): Event<T> = get(key)

    /**
     * posted counts the values set on the main thread, and observe records that count at
     * subscription.
     */
    class Event<T> : MutableLiveData<T>() {
        private var posted = 0

        fun post(value: T) {
            // Going through the main looper lets IO threads post, and it keeps posted updated on
            // the same thread that compares it.
            Handler(Looper.getMainLooper()).post {
                posted++
                setValue(value)
            }
        }

        override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
            // Example: posted is 3 at subscription. LiveData replays its current value on start,
            // but 3 > 3 fails, so that value is dropped; the next post makes posted 4, and it
            // passes.
            val seen = posted
            super.observe(owner) { value -> if (posted > seen) observer.onChanged(value) }
        }
    }
}
