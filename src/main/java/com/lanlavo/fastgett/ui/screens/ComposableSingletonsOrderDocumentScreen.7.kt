package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Composable lambda singletons for the order document screen.
internal object `ComposableSingletons$OrderDocumentScreenKt` {
    /**
     * The first argument is the key that identifies this lambda to the Compose runtime, so each
     * entry here needs its own key. Passing false marks the lambda as not tracked, which fits
     * because it captures nothing.
     */
    internal val `lambda$_1030337623` = composableLambdaInstance(
        -1030337623,
        false,
        @Composable fun() {
            // The description "user" is what accessibility services read out for this icon.
            Icon(Icons.Filled.Person, "user", Modifier.size(56.dp))
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * The Function3 type puts RowScope first as the receiver, so this entry can only fill a slot
     * that supplies a RowScope.
     */
    internal val `lambda$_1119066608` = composableLambdaInstance(
        -1119066608,
        false,
        @Composable fun RowScope.() {
            // Modifier.align(Alignment.CenterVertically) is only reachable inside RowScope, which
            // is why this lambda has that receiver.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                "access",
                Modifier.align(Alignment.CenterVertically)
            )
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The body is the referenced function. The object holds one shared instance, so every
     * composition that uses it gets the same lambda.
     */
    internal val `lambda$_1244665245` = composableLambdaInstance(
        -1244665245,
        false,
        `ComposableSingletons$OrderDocumentScreenKt`::`lambda__1244665245$lambda$33`
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$_1333394230` = composableLambdaInstance(
        -1333394230,
        false,
        @Composable fun RowScope.() {
            Text("Update")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_1119777144` = composableLambdaInstance(
        -1119777144,
        false,
        @Composable fun RowScope.() {
            Text("Unversioned")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_1310587237` = composableLambdaInstance(
        -1310587237,
        false,
        `ComposableSingletons$OrderDocumentScreenKt`::`lambda__1310587237$lambda$46`
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$_1348589533` = composableLambdaInstance(
        -1348589533,
        false,
        @Composable fun RowScope.() {
            Text("Save Catalog")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_1257416502` = composableLambdaInstance(
        -1257416502,
        false,
        `ComposableSingletons$OrderDocumentScreenKt`::`lambda__1257416502$lambda$67`
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$_1439155565` = composableLambdaInstance(
        -1439155565,
        false,
        @Composable fun RowScope.() {
            Text("Cancel")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This repeats the "Update" text from the earlier entry, but under a different key, so the two
     * stay separate.
     */
    internal val `lambda$_1225538479` = composableLambdaInstance(
        -1225538479,
        false,
        @Composable fun RowScope.() {
            Text("Update")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_1439866101` = composableLambdaInstance(
        -1439866101,
        false,
        @Composable fun RowScope.() {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                "access",
                Modifier.align(Alignment.CenterVertically)
            )
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_1161564619` = composableLambdaInstance(
        -1161564619,
        false,
        ComposableSingletonsOrderDocumentScreenKt.lambda__1161564619
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$_1143137866` = composableLambdaInstance(
        -1143137866,
        false,
        ComposableSingletonsOrderDocumentScreenKt.lambda__1143137866
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$_1152944328` = composableLambdaInstance(
        -1152944328,
        false,
        `ComposableSingletons$OrderDocumentScreenKt`::`lambda__1152944328$lambda$115`
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$_1433585199` = composableLambdaInstance(
        -1433585199,
        false,
        `ComposableSingletons$OrderDocumentScreenKt`::`lambda__1433585199$lambda$120`
    ) as Function3<RowScope, Composer, Int, Unit>
}
