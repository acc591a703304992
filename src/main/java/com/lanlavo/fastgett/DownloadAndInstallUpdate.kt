/*
 * Downloads the update APK into the cache and then starts its install, reporting progress and
 * errors through two Compose states that the caller observes.
 */
package com.lanlavo.fastgett

import androidx.compose.runtime.MutableState

import com.lanlavo.fastgett.update.MobileAppUpdateInstaller

private suspend fun downloadAndInstallUpdate(
    activity: MainActivity,
    downloadBusy: MutableState<Boolean>,
    downloadErr: MutableState<String?>,
) {
    downloadBusy.value = true
    downloadErr.value = null
    val apk = MobileAppUpdateInstaller.downloadApkToCache(activity)
    // Busy is cleared before the result is checked, so it resets on both success and failure.
    downloadBusy.value = false
    apk.onSuccess { file ->
        val ok = MobileAppUpdateInstaller.startInstall(activity, file)
        if (!ok) {
            downloadErr.value =
                "Разрешете инсталиране от неизвестни източници за FastGett (настройки на Android)."
        }
    }.onFailure { e ->
        downloadErr.value = e.message ?: "Грешка при теглене"
    }
}
