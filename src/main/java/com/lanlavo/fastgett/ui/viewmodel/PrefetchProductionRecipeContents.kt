package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.ProductionRecipeListItemDTO
import java.util.concurrent.CancellationException

internal suspend fun OrdersViewModel.prefetchProductionRecipeContents(
    recipes: List<ProductionRecipeListItemDTO>,
    kind: String,
    objectId: Int
) {
    // Prefetch the contents of every recipe that is not cached yet, keyed by kind and recipe_acct.
    for (r in recipes) {
        val acct = r.recipeAcct
        // Non-positive accts are skipped and never fetched.
        if (acct <= 0) continue
        // Kind is lowercased so the cache key ignores its case.
        val key = kind.lowercase() to acct
        if (productionRecipeContentsCache.containsKey(key)) continue
        // A failed recipe is swallowed so the remaining ones still prefetch; a cancellation ends
        // the loop.
        try {
            fetchProductionRecipeContentsCached(acct, kind, objectId)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            // Ignore prefetch failures.
        }
    }
}
