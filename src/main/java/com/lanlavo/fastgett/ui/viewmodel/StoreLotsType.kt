/*
 * Gson type token for a JSON object mapping string keys to StoreDTO lists.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.google.gson.reflect.TypeToken
import com.lanlavo.fastgett.data.model.StoreDTO

class StoreLotsType internal constructor() : TypeToken<Map<String, List<StoreDTO>>>()
