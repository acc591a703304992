/*
 * Adapts a per-partner content-type function to the index-based form by looking up the partner at
 * each index.
 */
package com.lanlavo.fastgett.ui.screens

import com.lanlavo.fastgett.data.model.PartnerDTO

class PartnerItemContentType(
    private val contentType: Function1<PartnerDTO, Any?>,
    private val items: List<PartnerDTO>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
