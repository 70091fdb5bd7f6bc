/*
 * Holds the glucose alert thresholds, starting from Constant's values when first touched; later
 * changes to Constant don't reach it.
 */
package com.zenlator.cgms.activity.settings

import com.zenlator.cgms.constants.Constant

object ThresholdManager {
    var hyperThreshold = Constant.hyper_value
    var hypoThreshold = Constant.hypo_value
}
