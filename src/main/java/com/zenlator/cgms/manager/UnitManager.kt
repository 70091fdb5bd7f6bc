/*
 * Picks the glucose unit from the app language, and maps the current locale to a LanguageUnit.
 */
package com.zenlator.cgms.manager

import com.blankj.utilcode.util.LanguageUtils
import com.zenlator.cgms.activity.MainActivity.LanguageUnit
import com.zenlator.cgms.activity.MainActivity.LanguageUnit.*

object UnitManager {
    const val MMOL_L = "mmol/L"
    const val MG_DL = "mg/dL"

    // Languages in this set display mg/dL; every other language, English included, keeps mmol/L.
    private val mgDlLanguages = setOf(
        LANGUAGE_FR, LANGUAGE_AR, LANGUAGE_IT, LANGUAGE_RO,
        LANGUAGE_TR, LANGUAGE_ES, LANGUAGE_DE, LANGUAGE_PT_BR,
        LANGUAGE_ZH_TW, LANGUAGE_PL_PL, LANGUAGE_PT_PT, LANGUAGE_EL_GR,
    )

    var glucoseUnit = MMOL_L

    // Only changes glucoseUnit; callers pass a LanguageUnit, such as the one
    // getCurrentLanguageCode returns.
    fun loadUnit(language: LanguageUnit) {
        glucoseUnit = if (language in mgDlLanguages) MG_DL else MMOL_L
    }
}

object LanguageUnitManager {
    fun getCurrentLanguageCode(): LanguageUnit {
        val locale = LanguageUtils.getAppContextLanguage()
        // An exact locale match wins. Otherwise the first entry with the same language is used,
        // ignoring the region, and otherwise English.
        return values().firstOrNull { it.locale == locale }
            ?: values().firstOrNull { it.locale.language == locale.language }
            ?: LANGUAGE_EN
    }
}
