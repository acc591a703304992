/*
 * Exports a diagnostic report and checks how it is shared. Stored settings and buffered log lines
 * go into a text file under the cache's diagnostics folder, which a chooser offers through a
 * FileProvider URI. Secret values are masked while other settings appear as stored. The export
 * coroutine runs on the test thread while the test pumps the main looper until it completes.
 */
package com.lanlavo.fastgett.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import android.os.Looper
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class DiagnosticExportTest {
    @Test
    fun reportIsSharedThroughTheFileProviderWithSecretsMasked() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // commit writes synchronously, so both values are in place before the export reads them.
        activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString("manager_ip", "127.0.0.1").putString("device_token", "tok-123").commit()
        // A known line in the log buffer, looked for in the report at the end.
        DiagnosticLogBuffer.append("Test", "marker line")

        // The export hops to the main thread to start the chooser, so the main looper is run
        // while it works.
        val export = CoroutineScope(Dispatchers.Unconfined).async { DiagnosticExport.buildAndShare(activity) }
        while (!export.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // getCompleted is experimental API, which is why the class opts in to
        // ExperimentalCoroutinesApi.
        val result = export.getCompleted()

        assertTrue(result.isSuccess)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // getParcelableExtra(String) is deprecated from API 33 in favour of the typed overload,
        // hence the suppression.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The last path segment is the file name under cacheDir/diagnostics, read directly below.
        assertEquals("com.lanlavo.fastgett.fileprovider", uri.authority)
        assertEquals("diagnostics", uri.pathSegments.first())
        val text = File(activity.cacheDir, "diagnostics/" + uri.lastPathSegment).readText()
        assertTrue(text.contains("manager_ip = 127.0.0.1"))
        // The key stays with *** as its value, and the token text appears nowhere in the file.
        assertTrue(text.contains("device_token = ***"))
        assertFalse(text.contains("tok-123"))
        assertTrue(text.contains("marker line"))
    }
}
