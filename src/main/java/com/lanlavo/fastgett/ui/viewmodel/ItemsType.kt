/*
 * Gson type token for parsing a JSON array into ItemDTO objects.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.google.gson.reflect.TypeToken
import com.lanlavo.fastgett.data.model.ItemDTO

class ItemsType internal constructor() : TypeToken<List<ItemDTO>>()
