/*
 * Forwards the item groups request and returns the Retrofit response without checking its status.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.GoodsGroupDTO
import retrofit2.Response

internal suspend fun OrdersViewModel.fetchItemGroups(): Response<List<GoodsGroupDTO>> {
    return api.getItemsGroups()
}
