package com.lanlavo.fastgett.util

import com.lanlavo.fastgett.data.model.GoodsGroupDTO

/**
 * Goods groups whose items are not offered in the app. A group is hidden when its name starts
 * with "." ; its sub-groups (codes that extend its code) are hidden with it.
 */
object GoodsVisibilityFilter {
    private const val HIDDEN_NAME_PREFIX = "."

    fun hiddenGoodsGroupIds(groups: List<GoodsGroupDTO>): Set<Int> {
        val roots = groups.filter { it.name.trim().startsWith(HIDDEN_NAME_PREFIX) }
        val rootCodes = roots.map { it.code.trim() }.filter { it.isNotEmpty() }
        return groups.filter { g -> g in roots || rootCodes.any { g.code.trim().startsWith(it) } }
            .map { it.id }
            .toSet()
    }
}
