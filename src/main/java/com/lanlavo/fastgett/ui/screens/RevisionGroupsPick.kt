/*
 * Turns a flat list of goods groups into a collapsible tree of rows and lets the user pick one
 * group in a dialog. visibleGroupTree works out each group's parent from code prefixes, then walks
 * depth-first from the roots and enters only codes in the expanded set. The dialog keeps
 * expansion, the chosen id and tree visibility as remembered state, and rebuilds the rows from
 * them on each recomposition.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanlavo.fastgett.data.model.GoodsGroupDTO


/**
 * Дървото на групите като двойки (група, дълбочина): подгрупа е група, чийто код продължава кода
 * на родителя с най-дълъг такъв код; разгърнати са само групите в [expanded].
 */
internal fun visibleGroupTree(groups: List<GoodsGroupDTO>, expanded: Set<String>) = visibleGroupTree(groups, expanded) { it.code }

/** Същото дърво за група от всякакъв вид с код [code]. */
internal fun <T> visibleGroupTree(groups: List<T>, expanded: Set<String>, code: (T) -> String): Pair<List<Pair<T, Int>>, Map<String, List<T>>> {
    // The parent is the group with the longest non-empty code that g's code strictly extends. With
    // codes 1, 12 and 123, the parent of 123 is 12. Equal codes never parent each other, because
    // the length must be greater.
    fun parentOf(g: T): T? = groups
        .filter { it !== g && code(it).isNotEmpty() && code(g).length > code(it).length && code(g).startsWith(code(it)) }
        .maxByOrNull { code(it).length }
    // Groups without a parent go under the empty key, which is where the walk starts.
    val children = groups.groupBy { parentOf(it)?.let(code) ?: "" }
    val out = mutableListOf<Pair<T, Int>>()
    fun walk(parent: String, depth: Int) {
        // Siblings are ordered as code strings, so 10 sorts before 9.
        for (g in children[parent].orEmpty().sortedBy(code)) {
            out += g to depth
            if (code(g) in expanded) walk(code(g), depth + 1)
        }
    }
    walk("", 0)
    return out to children
}

/**
 * Ревизия „Зареди от група“: избор на група от дървото на групите стоки; „Зареди“ връща групата.
 */
@Composable
fun RevisionGroupsPickDialog(groups: List<GoodsGroupDTO>, onDismiss: () -> Unit, onConfirm: (GoodsGroupDTO) -> Unit) {
    val expanded = remember { mutableStateOf(emptySet<String>()) }
    // No group is chosen until a row sets this id. chosen is the group with that id, or null.
    val groupId = remember { mutableStateOf(0) }
    val showTree = remember { mutableStateOf(true) }
    val (rows, childrenByParent) = visibleGroupTree(groups, expanded.value)
    val rowContent = GroupTreeRowItemContent(rows, childrenByParent, expanded, groupId, showTree)
    val chosen = groups.firstOrNull { it.id == groupId.value }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { chargedByGroupLabel() },
        text = {
            Column {
                // The compact row replaces the tree only when a group is chosen and showTree is
                // false.
                if (showTree.value || chosen == null) {
                    LazyColumn(Modifier.heightIn(max = 360.dp)) { items(rows.size) { i -> rowContent(this, i) } }
                } else {
                    // Tapping the chosen name shows the tree again and keeps the choice.
                    Text("✓ " + chosen.name, Modifier.fillMaxWidth().clickable { showTree.value = true }.padding(vertical = 10.dp))
                }
            }
        },
        confirmButton = { TextButton(onClick = { chosen?.let(onConfirm) }, enabled = chosen != null, content = RevisionGroupsPickDialogLabels.loadButtonText) },
        dismissButton = { TextButton(onClick = onDismiss, content = RevisionGroupsPickDialogLabels.cancelButtonText) },
    )
}
