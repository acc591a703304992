package com.lanlavo.fastgett.update

import android.app.Activity
import java.io.IOException

/** The update card's "download from the Manager": fetches the APK and opens the installer. */
object ManagerApkUpdater {
    /** Throws with a message for the user when the download or the install cannot start. */
    suspend fun downloadAndInstall(activity: Activity) {
        val apk = MobileAppUpdateInstaller.downloadApkToCache(activity).getOrThrow()
        if (!MobileAppUpdateInstaller.startInstall(activity, apk)) {
            throw IOException("Разрешете инсталиране от неизвестни източници за FastGett (настройки на Android).")
        }
    }
}
