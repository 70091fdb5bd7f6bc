/*
 * Mutable app-wide settings and display strings; the two thresholds seed ThresholdManager, and
 * tests restore them after each run.
 */
package com.zenlator.cgms.constants

object Constant {
    /** The cloud API; a setting, so that tests and runs point it at a server on this machine. */
    var BASE_URL = "http://localhost:8086/"
    var strNow = ""
    var strMinutesAgo = ""
    var hyper_value = 10f
    var hypo_value = 3.9f
}
