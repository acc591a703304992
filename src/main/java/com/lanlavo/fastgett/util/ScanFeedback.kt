package com.lanlavo.fastgett.util

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

private const val ERROR_BEEP_MS = 180

/** Short error tone for a rejected scan or keypad entry. Fails silently without audio. */
fun Context.playScanErrorBeep() {
    runCatching {
        val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90)
        tone.startTone(ToneGenerator.TONE_PROP_NACK, ERROR_BEEP_MS)
        Handler(Looper.getMainLooper()).postDelayed({ tone.release() }, ERROR_BEEP_MS + 120L)
    }
}

/** Same as [Context.playScanErrorBeep], for callers that pass the context. */
@JvmName("playScanErrorBeepFor")
fun playScanErrorBeep(context: Context) = context.playScanErrorBeep()
