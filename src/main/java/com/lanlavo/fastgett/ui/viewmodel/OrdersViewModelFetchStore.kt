/*
 * Fetches stores for the given object id, always sending 50000 as the second argument.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.StoreDTO
import retrofit2.Response

internal suspend fun OrdersViewModel.fetchStore(storeFetchObjectId: Int): Response<List<StoreDTO>> =
    api.getStore(storeFetchObjectId, 50000)
