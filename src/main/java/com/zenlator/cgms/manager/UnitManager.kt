package com.zenlator.cgms.manager

import com.zenlator.cgms.activity.MainActivity.LanguageUnit

object UnitManager {
    const val MMOL_L = "mmol/L"
    const val MG_DL = "mg/dL"

    /** The languages of the countries that measure glucose in mg/dL. */
    private val mgDlLanguages = setOf(
        LanguageUnit.LANGUAGE_FR, LanguageUnit.LANGUAGE_AR, LanguageUnit.LANGUAGE_IT, LanguageUnit.LANGUAGE_RO,
        LanguageUnit.LANGUAGE_TR, LanguageUnit.LANGUAGE_ES, LanguageUnit.LANGUAGE_DE, LanguageUnit.LANGUAGE_PT_BR,
        LanguageUnit.LANGUAGE_ZH_TW, LanguageUnit.LANGUAGE_PL_PL, LanguageUnit.LANGUAGE_PT_PT, LanguageUnit.LANGUAGE_EL_GR,
    )

    var glucoseUnit = MMOL_L

    fun loadUnit(language: LanguageUnit) {
        glucoseUnit = if (language in mgDlLanguages) MG_DL else MMOL_L
    }
}
