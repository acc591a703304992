/*
 * Returns null for any item, so all items share one content type.
 */
package com.lanlavo.fastgett.ui.screens

object PartnerItemDefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
