package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.PartnerDTO
import retrofit2.Response

// The first parameter keeps its default value.
internal suspend fun OrdersViewModel.fetchPartners(): Response<List<PartnerDTO>> = api.getPartners(limit = 50000)
