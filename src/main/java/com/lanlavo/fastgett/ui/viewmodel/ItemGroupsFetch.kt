/*
 * Fetches goods groups through the view model's api each time it is invoked; it suspends, so
 * callers need a coroutine.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.GoodsGroupDTO
import retrofit2.Response

internal class ItemGroupsFetch(private val model: OrdersViewModel) {
    suspend operator fun invoke(): Response<List<GoodsGroupDTO>> {
        return model.api.getItemsGroups()
    }
}
