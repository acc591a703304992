/*
 * Gson type token for a JSON object mapping string keys to Double values.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.google.gson.reflect.TypeToken

class StoreType internal constructor() : TypeToken<Map<String, Double>>()
