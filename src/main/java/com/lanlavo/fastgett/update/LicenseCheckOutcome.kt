package com.lanlavo.fastgett.update

/** Резултат от проверка на лиценза. */
sealed class LicenseCheckOutcome {
    /** Нужни са настройки на Manager. */
    data object NeedsManagerSettings : LicenseCheckOutcome()

    /**
     * Each class outcome carries a message. AppUpdateRequired also carries the required version
     * code and name.
     */
    data class Ok(val message: String) : LicenseCheckOutcome()

    data class LicenseBlocked(val message: String) : LicenseCheckOutcome()

    /** Инсталираната версия е по-стара от изискваната. */
    data class AppUpdateRequired(
        val message: String,
        val requiredVersionCode: Int,
        val requiredVersionName: String
    ) : LicenseCheckOutcome()
}
