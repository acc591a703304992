/*
 * Returns the raw Retrofit response of the api's user list request.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.UserDTO
import retrofit2.Response

internal suspend fun OrdersViewModel.fetchUsers(): Response<List<UserDTO>> = api.getUsers()
