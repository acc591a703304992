/*
 * Starts the locations, items and item groups requests together and returns their three responses
 * as a Triple. Inside coroutineScope, an exception from any request cancels the others and reaches
 * the caller. HTTP error statuses are left for the caller.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.GoodsGroupDTO
import com.lanlavo.fastgett.data.model.ItemDTO
import com.lanlavo.fastgett.data.model.LocationDTO
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import retrofit2.Response

internal suspend fun OrdersViewModel.loadLabelsBootstrapFetch(): Triple<Response<List<LocationDTO>>, Response<List<ItemDTO>>, Response<List<GoodsGroupDTO>>> = coroutineScope {
    val locationsDeferred = async { fetchLabelsBootstrapLocations() }
    val itemsDeferred = async { fetchLabelsBootstrapItems() }
    val itemGroupsDeferred = async { api.getItemsGroups() }
    // Awaiting in sequence only fixes the Triple order of locations, items, then groups.
    Triple(locationsDeferred.await(), itemsDeferred.await(), itemGroupsDeferred.await())
}
