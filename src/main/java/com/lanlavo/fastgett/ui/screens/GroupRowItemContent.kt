/*
 * Renders lazy-list rows for browsing goods groups: a flat picker row that shows how many items
 * fall in a group's branch and steps into the group on tap, and an indented tree row that expands,
 * collapses and selects a group. The flat row casts its entry to a group, counts via
 * itemPickerCountInBranch and wires groupRowClick. That handler pushes the group onto the shared
 * group stack and clears search and selection. The tree row reads pre-flattened (group, depth)
 * pairs and looks up children by parent code. It toggles codes in a shared expanded set, and
 * picking a group writes groupId and closes the dialog.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanlavo.fastgett.data.model.GoodsGroupDTO
import com.lanlavo.fastgett.data.model.ItemDTO


// Элемент списка: строка группы товаров с количеством товаров в её ветке.
private class GroupRowItemContent(
    private val items: List<Any>,
    private val pickerItems: List<Any?>,
    private val itemGroups: List<Any?>,
    private val stockFilterItems: Map<Any?, Double?>,
    private val filterByStock: Boolean,
    private val selectedItem: MutableState<ItemDTO?>,
    private val groupStack: MutableState<Any?>,
    private val searchQuery: MutableState<String>,
) {
    /**
     * The entry at index must be a GoodsGroupDTO, because the cast below throws on anything else;
     * the count is recomputed on every composition.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val g = items[index] as GoodsGroupDTO
        val cnt =
            itemPickerCountInBranch(
                g,
                pickerItems,
                itemGroups,
                stockFilterItems,
                filterByStock,
            )
        val onGroupRowClick =
            remember(g, selectedItem) {
                groupRowClick(
                    g,
                    groupStack,
                    searchQuery,
                    selectedItem,
                )
            }
        PickerGroupRow(
            g.name,
            cnt,
            onGroupRowClick,
        )
    }
}

/** Брой на стоките в клона на групата [g] (групите с код, който започва с нейния), само налични при [filterByStock]. */
internal fun itemPickerCountInBranch(
    g: GoodsGroupDTO,
    pickerItems: List<Any?>,
    itemGroups: List<Any?>,
    stockFilterItems: Map<Any?, Double?>,
    filterByStock: Boolean,
): Int {
    // An empty code turns prefix matching off, since every code starts with "", so the branch then
    // holds only groups with g's id. Example: code "01" takes in groups "01" and "0105" but not
    // "02"; g.id is added even when g is missing from itemGroups.
    val code = g.code.trim()
    val branch = itemGroups.filterIsInstance<GoodsGroupDTO>()
        .filter { it.id == g.id || (code.isNotEmpty() && it.code.trim().startsWith(code)) }.map { it.id }.toSet() + g.id
    // Only ItemDTO entries count. With filterByStock, an item whose stock entry is missing or null
    // counts as 0.0 and is left out, so a map {5: 2.0, 6: null} keeps item 5 and drops item 6.
    return pickerItems.filterIsInstance<ItemDTO>()
        .count { it.groupId in branch && (!filterByStock || (stockFilterItems[it.id] ?: 0.0) > 0.0) }
}

/** Влиза в групата [g]: тя отива в стека на групите, търсенето и избраната стока се изчистват. */
internal fun groupRowClick(
    g: GoodsGroupDTO,
    groupStack: MutableState<Any?>,
    searchQuery: MutableState<String>,
    selectedItem: MutableState<ItemDTO?>,
): () -> Unit = {
    groupStack.value = (groupStack.value as? List<*>).orEmpty() + g
    searchQuery.value = ""
    selectedItem.value = null
}



/**
 * Draws one row of the group-tree dialog. items holds the visible nodes with their depth,
 * childrenByParent maps a parent code to its children, and groupId holds the chosen group.
 */
class GroupTreeRowItemContent(
    private val items: List<Pair<GoodsGroupDTO, Int>>,
    private val childrenByParent: Map<String, List<GoodsGroupDTO>>,
    private val expandedGroupCodes: MutableState<Set<String>>,
    private val groupId: MutableState<Int>,
    private val showGroupTreeDialog: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(im: LazyItemScope, index: Int) {
        val item = items[index]
        val node = item.first
        val depth = item.second
        // A code with no entry in childrenByParent makes the node a leaf.
        val children = childrenByParent[node.code].orEmpty()
        val hasChildren = children.isNotEmpty()
        val expanded = expandedGroupCodes.value.contains(node.code)
        // The indent is 14 dp per depth level, so depth 2 starts 28 dp in.
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = (depth * 14).dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (hasChildren) {
                // Keyed on expanded, so the toggle is rebuilt whenever the state flips and always
                // removes a code when open and adds it when closed; each click assigns a new set,
                // which the state notices.
                val onClick = remember(expandedGroupCodes, expanded, node) {
                    {
                        expandedGroupCodes.value =
                            if (expanded) {
                                expandedGroupCodes.value - node.code
                            } else {
                                expandedGroupCodes.value + node.code
                            }
                    }
                }
                IconButton(onClick = onClick, modifier = Modifier.size(26.dp)) {
                    Icon(
                        imageVector = if (expanded) Icons.Default.Remove else Icons.Default.Add,
                        contentDescription = null
                    )
                }
            } else {
                // Same 26 dp as the toggle button, so leaf names line up with the names of nodes
                // that have children.
                Spacer(Modifier.width(26.dp))
            }

            val onClick = remember(node) {
                {
                    // The selection is written before the dialog is closed.
                    groupId.value = node.id
                    showGroupTreeDialog.value = false
                }
            }
            TextButton(
                onClick = onClick,
                modifier = Modifier.weight(1f)
            ) {
                // A check mark is prefixed only to the node whose id equals the current groupId.
                Text(
                    text = (if (groupId.value == node.id) "✓ " else "") + node.name,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}
