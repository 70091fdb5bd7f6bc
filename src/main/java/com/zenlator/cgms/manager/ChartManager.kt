/*
 * A single shared callback slot, fired by onCreateCoroutine after the default transmitter is
 * saved; null means no listener.
 */
package com.zenlator.cgms.manager

class ChartManager private constructor() {
    var onUpdate: (() -> Unit)? = null

    companion object {
        private val instance = ChartManager()

        fun instance() = instance
    }
}
