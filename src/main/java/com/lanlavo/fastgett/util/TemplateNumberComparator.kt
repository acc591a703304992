/*
 * Orders pallet card templates by ascending number, using compareValues on each template's number.
 */
package com.lanlavo.fastgett.util

private class TemplateNumberComparator : Comparator<PalletCardPrinting.Template> {
    override fun compare(a: PalletCardPrinting.Template, b: PalletCardPrinting.Template): Int =
        compareValues(a.number, b.number)
}
