/*
 * Shows the entry screen for labels as three full-width buttons, each navigating to a route under
 * "new_operations/labels": send, direct and single. The printer check runs once, when the screen
 * is first composed. Its result enables or disables the direct and single buttons, while the send
 * button is always enabled. The back arrow pops the navigation stack.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.lanlavo.fastgett.util.LabelPrinting

/**
 * Етикети: избор между изпращане към програмата за баркод печат, директен печат и единично
 * преетикетиране. Директният печат и преетикетирането искат етикетен принтер. Обектът и
 * потребителят идват от главния екран; маршрутите ги взимат оттам.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LabelsEntryScreen(
    navController: NavController,
    objectId: Int = -1,
    objectName: String = "",
    userId: Int = 1,
) {
    val context = LocalContext.current
    // The remember has no keys, so the printer check runs only on first composition. A printer
    // that appears while the screen stays composed does not enable the buttons until the screen is
    // composed anew.
    val hasPrinter = remember { LabelPrinting.hasLabelPrinter(context) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(OrderDocumentKind.Labels.title) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }, content = SingleRelabelScreenLabels.entryBackIcon)
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // This route is the only one not gated by hasPrinter, so it stays usable on a device
            // without a label printer.
            Button(onClick = { navController.navigate("new_operations/labels/send") }, modifier = Modifier.fillMaxWidth()) {
                Text("Изпращане към програмата за баркод печат")
            }
            // Disabled buttons ignore clicks, so neither printing route can be opened when
            // hasPrinter was false at first composition.
            Button(onClick = { navController.navigate("new_operations/labels/direct") }, enabled = hasPrinter, modifier = Modifier.fillMaxWidth()) {
                Text("Директен печат")
            }
            Button(
                onClick = { navController.navigate("new_operations/labels/single") },
                enabled = hasPrinter,
                modifier = Modifier.fillMaxWidth(),
                content = { SingleRelabelScreenLabels.entryButtonText() },
            )
        }
    }
}
