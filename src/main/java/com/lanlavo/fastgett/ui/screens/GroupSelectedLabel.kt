/*
 * Shows a group's name across the full row width, with a check mark prefix when the shared
 * selected id equals this group's id.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.lanlavo.fastgett.data.model.PartnersGroupDTO

internal class GroupSelectedLabel(
    private val group: PartnersGroupDTO,
    private val selectedGroupId: MutableState<Int?>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Reading the state inside the composable makes the label recompose when the selection
        // changes; e.g. selected 5 and group 5 gets the mark, while null or 7 gets none.
        val selectedId = selectedGroupId.value
        // The selected group is marked with a check mark
        Text(
            text = (if (selectedId == null || selectedId != group.id) "" else "\u2713 ") + group.name,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
