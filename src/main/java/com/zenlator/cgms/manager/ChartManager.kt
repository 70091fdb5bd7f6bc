package com.zenlator.cgms.manager

/** Lets the glucose chart, when one is shown, redraw after the thresholds or the model change. */
class ChartManager private constructor() {
    var onUpdate: (() -> Unit)? = null

    companion object {
        private val instance = ChartManager()

        fun instance() = instance
    }
}
