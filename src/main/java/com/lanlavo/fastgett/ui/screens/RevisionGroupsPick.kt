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

private val G = `ComposableSingletons$RevisionGroupsPickDialogKt`

/**
 * Дървото на групите като двойки (група, дълбочина): подгрупа е група, чийто код продължава кода
 * на родителя с най-дълъг такъв код; разгърнати са само групите в [expanded].
 */
internal fun visibleGroupTree(groups: List<GoodsGroupDTO>, expanded: Set<String>): Pair<List<Pair<GoodsGroupDTO, Int>>, Map<String, List<GoodsGroupDTO>>> {
    fun parentOf(g: GoodsGroupDTO): GoodsGroupDTO? = groups
        .filter { it !== g && it.code.isNotEmpty() && g.code.length > it.code.length && g.code.startsWith(it.code) }
        .maxByOrNull { it.code.length }
    val children = groups.groupBy { parentOf(it)?.code ?: "" }
    val out = mutableListOf<Pair<GoodsGroupDTO, Int>>()
    fun walk(code: String, depth: Int) {
        for (g in children[code].orEmpty().sortedBy { it.code }) {
            out += g to depth
            if (g.code in expanded) walk(g.code, depth + 1)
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
                if (showTree.value || chosen == null) {
                    LazyColumn(Modifier.heightIn(max = 360.dp)) { items(rows.size) { i -> rowContent(this, i) } }
                } else {
                    Text("✓ " + chosen.name, Modifier.fillMaxWidth().clickable { showTree.value = true }.padding(vertical = 10.dp))
                }
            }
        },
        confirmButton = { TextButton(onClick = { chosen?.let(onConfirm) }, enabled = chosen != null, content = G.`lambda$121075787`) },
        dismissButton = { TextButton(onClick = onDismiss, content = G.`lambda$_143571703`) },
    )
}
