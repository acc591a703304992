/*
 * Captures the full generic type List<ProductionRecipeListItemDTO> so that Gson can deserialize it
 * despite type erasure.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.ProductionRecipeListItemDTO

class ProductionRecipesListTypeToken : com.google.gson.reflect.TypeToken<List<ProductionRecipeListItemDTO>>()
