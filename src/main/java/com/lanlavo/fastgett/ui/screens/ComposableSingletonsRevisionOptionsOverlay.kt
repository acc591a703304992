/*
 * Holds fixed composable lambdas for the scroll arrows and button labels. Each is built once as a
 * property, so every caller passes the same instance as a slot. None of them holds state. The
 * icons set only a size and a content description. The labels read their typography from
 * MaterialTheme when they compose.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared, state-free composable contents used by the revision options overlay.
internal object `ComposableSingletons$RevisionOptionsOverlayKt` {

    /**
     * Draws the upward arrow at 32 dp, with a content description that accessibility services can
     * read. The lambda has no receiver, so it fits any plain composable slot.
     */
    internal val scrollToTopIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.KeyboardArrowUp,
            contentDescription = "Към началото на списъка",
            modifier = Modifier.size(32.dp),
        )
    }


    internal val scrollToBottomIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.KeyboardArrowDown,
            contentDescription = "Към края на списъка",
            modifier = Modifier.size(32.dp),
        )
    }


    /**
     * The RowScope receiver lets this lambda be passed straight in as a button's content. SemiBold
     * overrides the weight that labelLarge would otherwise apply.
     */
    internal val sumButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Σ  Сумиране",
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
        )
    }


    internal val clearButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Изчистване",
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
        )
    }


    /**
     * Unlike the sum and clear labels, this one sets no style, so it takes the text style of the
     * content around it.
     */
    internal val closeButtonText: @Composable RowScope.() -> Unit = {
        Text("Затвори")
    }


}
