/*
 * Turns a per-partner key function into an index-based one. Indexes outside items throw on lookup.
 */
package com.lanlavo.fastgett.ui.screens

import com.lanlavo.fastgett.data.model.PartnerDTO

class PartnerItemKey(
    private val key: Function1<PartnerDTO, Any>,
    private val items: List<PartnerDTO>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
