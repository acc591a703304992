package com.lanlavo.fastgett.ui.viewmodel

import com.google.gson.reflect.TypeToken
import com.lanlavo.fastgett.data.model.UserDTO

/**
 * The subclass carries List<UserDTO> past type erasure so Gson can deserialize it.
 */
class UsersType internal constructor() : TypeToken<List<UserDTO>>()
