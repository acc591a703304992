/*
 * Forwards the locations request and returns the Retrofit response without checking its status.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.LocationDTO
import retrofit2.Response

internal suspend fun OrdersViewModel.fetchLabelsBootstrapLocations(): Response<List<LocationDTO>> {
    return api.getLocations()
}
