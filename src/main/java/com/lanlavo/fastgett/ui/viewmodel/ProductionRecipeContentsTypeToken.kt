/*
 * Captures the full generic type Map<String, ProductionRecipeContentsDTO> so that Gson can
 * deserialize it despite type erasure.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.ProductionRecipeContentsDTO

class ProductionRecipeContentsTypeToken : com.google.gson.reflect.TypeToken<Map<String, ProductionRecipeContentsDTO>>()
