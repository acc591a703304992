package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.ItemDTO
import retrofit2.Response

internal suspend fun OrdersViewModel.fetchItems(): Response<List<ItemDTO>> {
    // Uses the same 20,000 item limit as fetchLabelsBootstrapItems, in one request.
    return api.getItems(limit = 20_000)
}
