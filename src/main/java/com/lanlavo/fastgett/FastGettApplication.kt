/*
 * Runs process-wide setup before any activity starts: the preference start-up hook first, then the
 * diagnostic log buffer.
 */
package com.lanlavo.fastgett

import android.app.Application

import com.lanlavo.fastgett.util.AppUserPreferences
import com.lanlavo.fastgett.util.DiagnosticLogBuffer

class FastGettApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppUserPreferences.ensureOnAppStart(this)
        DiagnosticLogBuffer.start(this)
    }
}
