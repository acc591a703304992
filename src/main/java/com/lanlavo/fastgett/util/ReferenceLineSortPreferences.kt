package com.lanlavo.fastgett.util

/** Order of the reference (request / order) lines in the document screen. */
object ReferenceLineSortPreferences {
    enum class Mode {
        /** As the lines stand in the reference document. */
        DOCUMENT_ORDER,
        BY_NAME,
    }
}
