/*
 * Lists the print choices in an AlertDialog, one tappable row per entry, and a tap passes that
 * entry to onChoose. The confirm slot holds the shared empty content, so a choice is made only by
 * tapping a row. The cancel button and any dismissal both call onDismiss.
 */
package com.lanlavo.fastgett.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanlavo.fastgett.util.StornoSettlementPrintChoice

/** After a storno settlement: pick what to print, one row per [choices] entry, or cancel. */
@Composable
fun StornoPostSettlementChoiceDialog(
    choices: List<StornoSettlementPrintChoice>,
    onChoose: (StornoSettlementPrintChoice) -> Unit,
    onDismiss: () -> Unit,
) {
    // A tap outside the dialog or back goes to onDismiss, just as the cancel button does.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Печат след уреждане") },
        text = {
            Column {
                // An empty list leaves only the title and the cancel button.
                choices.forEach { choice ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clickable { onChoose(choice) }
                            .padding(vertical = 10.dp)
                    ) {
                        // The label is shown in a larger style, with the description beneath it in
                        // a smaller one.
                        Text(choice.label, style = MaterialTheme.typography.titleSmall)
                        Text(choice.description, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        },
        confirmButton = StornoPostSettlementChoiceDialogSlots.emptyContent,
        dismissButton = {
            TextButton(onClick = onDismiss, content = StornoPostSettlementChoiceDialogSlots.cancelLabel)
        },
    )
}
