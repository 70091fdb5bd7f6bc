package com.zenlator.cgms.manager

import com.blankj.utilcode.util.LanguageUtils
import com.zenlator.cgms.activity.MainActivity.LanguageUnit

object LanguageUnitManager {
    /** The app's language as a [LanguageUnit]: the same locale, else the same language, else English. */
    fun getCurrentLanguageCode(): LanguageUnit {
        val locale = LanguageUtils.getAppContextLanguage()
        return LanguageUnit.values().firstOrNull { it.locale == locale }
            ?: LanguageUnit.values().firstOrNull { it.locale.language == locale.language }
            ?: LanguageUnit.LANGUAGE_EN
    }
}
