/*
 * Filters partners by group. partnerInGroup is the predicate that tests a partner against the
 * selected group and its subgroups by code prefix. PartnerGroupFilterButton shows the chosen
 * group's name and opens a dialog holding a group tree that can be expanded. The selected id lives
 * in the caller's MutableState, and null means no filter. The dialog's visibility and the set of
 * expanded codes are local state that the rows' actions change.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.lanlavo.fastgett.data.model.PartnerDTO
import com.lanlavo.fastgett.data.model.PartnersGroupDTO

/** Партньорът е в групата [groupId] или в нейна подгрупа (код, който продължава нейния); null: всички. */
internal fun partnerInGroup(groups: List<PartnersGroupDTO>, groupId: Int?, p: PartnerDTO): Boolean {
    // If no group has this id, a null id lets every partner through, and an unknown id matches no
    // partner.
    val g = groups.firstOrNull { it.id == groupId } ?: return groupId == null
    // A subgroup is any group whose code begins with the chosen group's code; for example, group
    // "01" also matches partners in group "0105". An empty code turns off the prefix match,
    // leaving direct membership only.
    return p.groupId == g.id || groups.any { it.id == p.groupId && g.code.isNotEmpty() && it.code.startsWith(g.code) }
}

/**
 * Бутон за група на партньорите: отваря дървото на групите; изборът на група изчиства търсенето
 * и връща фокуса в полето му ([focusRequester] трябва да е закачен към него), „Всички групи“ маха филтъра.
 */
@Composable
internal fun PartnerGroupFilterButton(
    groups: List<PartnersGroupDTO>,
    selectedGroupId: MutableState<Int?>,
    onSearchChange: (String) -> Unit,
    focusRequester: FocusRequester,
) {
    val showGroupTreeDialog = remember { mutableStateOf(false) }
    // Expanded codes are kept while the button stays composed, so reopening the dialog shows the
    // tree as it was left.
    val expandedCodes = remember { mutableStateOf(emptySet<String>()) }
    val onPartnerGroupFilterChange: (Int?) -> Unit = { selectedGroupId.value = it }
    TextButton(onClick = { showGroupTreeDialog.value = true }) {
        Text(groups.firstOrNull { it.id == selectedGroupId.value }?.name ?: "Група")
    }
    // An early return means the tree is built only while the dialog is open.
    if (!showGroupTreeDialog.value) return
    // Rows arrive as (group, depth) pairs for the expanded part of the tree, and children are
    // looked up by parent code.
    val (rows, childrenByParent) = visibleGroupTree(groups, expandedCodes.value) { it.code }
    AlertDialog(
        onDismissRequest = { showGroupTreeDialog.value = false },
        text = {
            LazyColumn(Modifier.heightIn(max = 360.dp)) {
                item {
                    // Null clears the filter, which partnerInGroup treats as matching every
                    // partner.
                    TextButton(onClick = { onPartnerGroupFilterChange(null); showGroupTreeDialog.value = false }) { Text("Всички групи") }
                }
                items(rows.size) { i ->
                    val (group, depth) = rows[i]
                    val isExpanded = group.code in expandedCodes.value
                    // Indent is 14 dp per level, so depth 2 starts 28 dp in.
                    Row(Modifier.padding(start = (depth * 14).dp), verticalAlignment = Alignment.CenterVertically) {
                        // Leaf groups get a spacer as wide as the toggle, so names line up across
                        // all levels.
                        if (childrenByParent[group.code].isNullOrEmpty()) Spacer(Modifier.width(26.dp))
                        else IconButton(GroupExpandToggle(isExpanded, group, expandedCodes), Modifier.size(26.dp)) { GroupToggleIcon(isExpanded)() }
                        val select = GroupSelectAction(group, onSearchChange, onPartnerGroupFilterChange, focusRequester, selectedGroupId, showGroupTreeDialog)
                        TextButton(select, Modifier.weight(1f)) { GroupSelectedLabel(group, selectedGroupId)(this) }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { showGroupTreeDialog.value = false }) { closeLabel() } },
    )
}
