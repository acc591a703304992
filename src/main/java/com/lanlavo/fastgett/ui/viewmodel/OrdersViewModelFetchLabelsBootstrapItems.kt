package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.ItemDTO
import retrofit2.Response

/**
 * Fetches at most 20,000 items in a single request, with no paging.
 */
internal suspend fun OrdersViewModel.fetchLabelsBootstrapItems(): Response<List<ItemDTO>> {
    return api.getItems(limit = 20_000)
}
