/*
 * Returns the raw Retrofit response of the api's location request, leaving status checks to
 * callers.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.LocationDTO
import retrofit2.Response

internal suspend fun OrdersViewModel.fetchLocations(): Response<List<LocationDTO>> = api.getLocations()
