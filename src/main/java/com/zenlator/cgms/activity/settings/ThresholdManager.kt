package com.zenlator.cgms.activity.settings

import com.zenlator.cgms.constants.Constant

/** The hyper- and hypoglycaemia alert thresholds in force, in mmol/L. */
object ThresholdManager {
    var hyperThreshold = Constant.hyper_value
    var hypoThreshold = Constant.hypo_value
}
