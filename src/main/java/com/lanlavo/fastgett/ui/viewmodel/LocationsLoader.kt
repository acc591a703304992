/*
 * Fetches the location list and returns the raw Retrofit response for the caller to inspect.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.LocationDTO

import retrofit2.Response

internal class LocationsLoader(
    private val model: OrdersViewModel
) {
    suspend fun load(): Response<List<LocationDTO>> = model.api.getLocations()
}
