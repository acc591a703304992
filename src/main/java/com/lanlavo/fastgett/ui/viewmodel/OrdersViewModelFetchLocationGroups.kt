/*
 * Forwards the location groups request and returns a Retrofit response carrying
 * NomenclatureGroupDTO lists, unchecked.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.NomenclatureGroupDTO
import retrofit2.Response

internal suspend fun OrdersViewModel.fetchLocationGroups(): Response<List<NomenclatureGroupDTO>> {
    return api.getLocationGroups()
}
