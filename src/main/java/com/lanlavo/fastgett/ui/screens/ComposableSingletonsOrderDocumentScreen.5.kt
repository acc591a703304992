package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.NoteAdd
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Icon and label content of the order document screen's buttons and text field icons.
object ComposableSingletonsOrderDocumentScreenKt {
    @JvmField
    val loadFromGroupButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.NoteAdd,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(4.dp))
        Text(
            "\u0417\u0430\u0440\u0435\u0434\u0438 \u043e\u0442 \u0433\u0440\u0443\u043f\u0430",
            modifier = Modifier.weight(1f, fill = true),
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Clip,
            maxLines = 2,
            style = MaterialTheme.typography.labelSmall.copy(
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 12.sp
            )
        )
    }

    /**
     * This uses an 18 dp icon where the document buttons use 16 dp. The text has no weight, so it
     * is measured in whatever width the icon and spacer leave, on one line, ending in an ellipsis
     * if cut.
     */
    @JvmField
    val addItemButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(4.dp))
        Text(
            "\u0414\u043e\u0431\u0430\u0432\u0438 \u0441\u0442\u043e\u043a\u0430",
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall
        )
    }

    @JvmField
    val fromDeliveryButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.NoteAdd,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(4.dp))
        Text(
            "\u041e\u0442 \u0434\u043e\u0441\u0442\u0430\u0432\u043a\u0430",
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall
        )
    }

    @JvmField
    val fromSaleButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.NoteAdd,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(4.dp))
        Text(
            "\u041e\u0442 \u043f\u0440\u043e\u0434\u0430\u0436\u0431\u0430",
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall
        )
    }

    @JvmField
    val fromSaleButtonContentAlt: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.NoteAdd,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(4.dp))
        Text(
            "\u041e\u0442 \u043f\u0440\u043e\u0434\u0430\u0436\u0431\u0430",
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall
        )
    }

    @JvmField
    val addItemButtonContentAlt: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(4.dp))
        Text(
            "\u0414\u043e\u0431\u0430\u0432\u0438 \u0441\u0442\u043e\u043a\u0430",
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall
        )
    }

    /**
     * A null description marks the icon as decorative, so accessibility services skip it.
     */
    @JvmField
    val placeLeadingIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Place, contentDescription = null)
    }

    /**
     * Unlike the leading icons, this clear icon carries a description so accessibility services
     * can announce it.
     */
    @JvmField
    val placeClearIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Clear, contentDescription = "\u0418\u0437\u0447\u0438\u0441\u0442\u0438")
    }

    @JvmField
    val personLeadingIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Person, contentDescription = null)
    }

    @JvmField
    val personClearIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Clear, contentDescription = "\u0418\u0437\u0447\u0438\u0441\u0442\u0438")
    }
}
