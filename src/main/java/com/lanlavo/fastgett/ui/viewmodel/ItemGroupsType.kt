/*
 * Gson type token for parsing a JSON array into GoodsGroupDTO objects.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.google.gson.reflect.TypeToken
import com.lanlavo.fastgett.data.model.GoodsGroupDTO

class ItemGroupsType internal constructor() : TypeToken<List<GoodsGroupDTO>>()
