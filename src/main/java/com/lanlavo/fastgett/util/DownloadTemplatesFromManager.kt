package com.lanlavo.fastgett.util

import android.content.Context
import com.lanlavo.fastgett.data.network.RetrofitClient
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Дърпа етикетите от Мениджъра и синхронизира локалната папка: обновява/записва, премахва
 * изтритите, обновява имената за показване. Връща текст за резултата.
 */
suspend fun downloadTemplatesFromManager(context: Context): String {
    // An exception part-way through returns the error text (cancellation is rethrown): files
    // already written stay, and no pruning, name saving or flag happens.
    return try {
        val resp = RetrofitClient.apiService.getLabelTemplates()
        if (!resp.isSuccessful) {
            return "Неуспешно изтегляне (HTTP ${resp.code()}). Проверете връзката с Мениджъра."
        }
        val data = resp.body() ?: return "Празен отговор от Мениджъра."
        // Returning here, before pruning, means an empty answer never deletes local templates.
        if (data.templates.isEmpty()) {
            return "Мениджърът не върна етикетни шаблони."
        }

        val dir = LabelPrinting.templatesDir(context)
        if (!dir.exists()) dir.mkdirs()

        // Запазваме съществуващите имена; заменяме ги с непразен displayName от сървъра.
        val displayNames = LabelPrinting.loadDisplayNames(context).toMutableMap()
        // Strips a trailing format tag from server names, e.g. "Shelf (TSPL)" becomes "Shelf".
        val suffixRegex = Regex("""\s*\((TSPL|EPL|HTML)\)\s*$""", RegexOption.IGNORE_CASE)
        val labelNameRegex = Regex("""^Label-(\d+)\.(tspl|epl|html)$""", RegexOption.IGNORE_CASE)
        val palletNameRegex = Regex("""^PalletCard-(\d+)\.html$""", RegexOption.IGNORE_CASE)

        // Lowercased, so a local "label-3.TSPL" matches the server's "Label-3.tspl" and is kept.
        val validFileNames = HashSet<String>() // lowercased имена, които Мениджърът обявява
        val validSlots = HashSet<Int>()
        var written = 0
        var unchanged = 0

        for (dto in data.templates) {
            val fileName = dto.fileName?.trim().orEmpty()
            val content = dto.content.orEmpty()
            // Skipped entries never reach validFileNames, so a local file of that name is deleted
            // below.
            if (fileName.isEmpty() || content.isBlank()) continue
            val isLabel = labelNameRegex.matchEntire(fileName) != null
            val isPallet = palletNameRegex.matchEntire(fileName) != null
            if (!isLabel && !isPallet) continue

            val fileLc = fileName.lowercase(Locale.ROOT)
            validFileNames.add(fileLc)
            labelNameRegex.matchEntire(fileName)?.let { mLabel ->
                val slot = mLabel.groupValues[1].toIntOrNull()
                if (slot != null) {
                    validSlots.add(slot)
                    val serverName = dto.displayName?.trim().orEmpty()
                    val stripped = serverName.replace(suffixRegex, "").trim()
                    if (stripped.isNotEmpty()) displayNames[slot] = stripped
                }
            }

            val target = File(dir, fileName)
            // A missing or unreadable file gives null, which never equals content, so it gets
            // written.
            val existing = runCatching { target.readText(Charsets.UTF_8) }.getOrNull()
            if (existing == content) {
                unchanged++
            } else {
                target.writeText(content, Charsets.UTF_8)
                written++
            }
        }

        // Прочистване: премахваме локалните Label-/PalletCard- файлове, които вече не съществуват в Мениджъра.
        var deleted = 0
        // Only Label-/PalletCard- files are pruned; other files in the folder stay.
        dir.listFiles()?.filter { it.isFile }?.forEach { f ->
            val name = f.name
            val isSynced = labelNameRegex.matchEntire(name) != null || palletNameRegex.matchEntire(name) != null
            if (!isSynced) return@forEach
            if (name.lowercase(Locale.ROOT) !in validFileNames) {
                if (f.delete()) deleted++
            }
        }

        // Изчистваме имена за слотове, които вече не съществуват в Мениджъра.
        displayNames.keys.toList().forEach { slot ->
            if (slot !in validSlots) displayNames.remove(slot)
        }
        LabelPrinting.saveDisplayNames(context, displayNames)

        // Маркираме шаблоните като синхронизирани от Мениджъра.
        AppUserPreferences.prefs(context)
            .edit().putBoolean("label_templates_manager_synced", true).apply()

        if (written <= 0 && deleted <= 0) {
            return if (unchanged > 0) "Етикетите са актуални (без промени)." else "Няма валидни шаблони за запис."
        }
        val parts = mutableListOf<String>()
        if (written > 0) parts.add("обновени $written")
        if (deleted > 0) parts.add("премахнати $deleted")
        "Синхронизация: ${parts.joinToString(", ")} (.tspl / .epl / .html)."
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        "Грешка: ${e.message ?: "неизвестна"}"
    }
}
