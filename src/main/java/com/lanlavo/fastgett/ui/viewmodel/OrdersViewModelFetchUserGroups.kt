/*
 * Returns the api's user-group Retrofit response, whose items are nomenclature group records.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.NomenclatureGroupDTO
import retrofit2.Response

internal suspend fun OrdersViewModel.fetchUserGroups(): Response<List<NomenclatureGroupDTO>> = api.getUserGroups()
