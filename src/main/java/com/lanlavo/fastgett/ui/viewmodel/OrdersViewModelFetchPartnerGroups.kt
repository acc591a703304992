/*
 * Passes the api's partner-group Retrofit response through; callers must check its status.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.PartnersGroupDTO
import retrofit2.Response

internal suspend fun OrdersViewModel.fetchPartnerGroups(): Response<List<PartnersGroupDTO>> = api.getPartnersGroups()
