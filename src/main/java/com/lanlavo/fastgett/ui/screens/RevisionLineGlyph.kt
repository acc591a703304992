package com.lanlavo.fastgett.ui.screens

/**
 * Revision list row icon.
 */
internal enum class RevisionLineGlyph {
    /**
     * None leaves the row without an icon.
     */
    None,
    MatchTick,
    MismatchWarn,
    NewLotStop,
}
