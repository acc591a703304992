package com.lanlavo.fastgett.util

/**
 * Orders templates by ascending number; equal numbers compare as zero.
 */
private class TemplateNumberComparator : Comparator<PalletCardPrinting.Template> {
    override fun compare(o: PalletCardPrinting.Template, o1: PalletCardPrinting.Template): Int =
        compareValues(o.number, o1.number)
}
