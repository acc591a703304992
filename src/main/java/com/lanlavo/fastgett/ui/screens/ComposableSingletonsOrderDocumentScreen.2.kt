package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Composable lambda singletons of the order document screen.
internal val lambda744961261: @Composable () -> Unit = { lambda744961261Body69() }

/**
 * Each val is created once when the file is first loaded, so every caller receives the same lambda
 * instance, and comparing it with the previous value on recomposition sees no change. The RowScope
 * arrives as an ordinary parameter rather than a receiver, so it is passed on by name; the body
 * gets the Row scope only through this argument.
 */
internal val lambda1008126211: @Composable (RowScope) -> Unit = { lambda1008126211Body70(scope = it) }

/**
 * A lambda calls its body function only when it is invoked, not when the val is initialized.
 * Reordering these declarations therefore does not change what any of them does.
 */
internal val lambda781209171: @Composable () -> Unit = { lambda781209171Body71() }

internal val lambda779080397: @Composable () -> Unit = { lambda779080397Body72() }

internal val lambda434689846: @Composable () -> Unit = { lambda434689846Body73() }

internal val lambda262659085: @Composable () -> Unit = { lambda262659085Body74() }

internal val lambda476276171: @Composable () -> Unit = { lambda476276171Body75() }

internal val lambda689893257: @Composable () -> Unit = { lambda689893257Body76() }

/**
 * The negative names and the positive ones are used in the same way; the sign is part of the
 * identifier and nothing more.
 */
internal val lambdaNeg481858176: @Composable (RowScope) -> Unit = { lambdaNeg481858176Body77(scope = it) }

internal val lambda1817349000: @Composable (RowScope) -> Unit = { lambda1817349000Body78(scope = it) }

internal val lambdaNeg901934034: @Composable (RowScope) -> Unit = { lambdaNeg901934034Body79(scope = it) }

internal val lambdaNeg688316948: @Composable (RowScope) -> Unit = { lambdaNeg688316948Body80(scope = it) }

internal val lambdaNeg1653483187: @Composable (RowScope) -> Unit = { lambdaNeg1653483187Body81(scope = it) }

/**
 * Only the line is wrapped here; the lambda forwards the scope exactly as the single-line ones do.
 */
internal val lambdaNeg1439866101: @Composable (RowScope) -> Unit =
    { lambdaNeg1439866101Body82(scope = it) }

internal val lambdaNeg1564754202: @Composable () -> Unit = { lambdaNeg1564754202Body83() }

internal val lambda689537989: @Composable () -> Unit = { lambda689537989Body84() }

internal val lambda1889934956: @Composable (RowScope) -> Unit = { lambda1889934956Body85(scope = it) }

internal val lambda2103552042: @Composable (RowScope) -> Unit = { lambda2103552042Body86(scope = it) }

internal val lambda1978663941: @Composable () -> Unit = { lambda1978663941Body87() }

internal val lambda1138385803: @Composable (RowScope) -> Unit = { lambda1138385803Body88(scope = it) }

internal val lambda1352002889: @Composable (RowScope) -> Unit = { lambda1352002889Body89(scope = it) }

internal val lambda1227114788: @Composable () -> Unit = { lambda1227114788Body90() }

internal val lambdaNeg436564327: @Composable (RowScope) -> Unit = { lambdaNeg436564327Body91(scope = it) }

internal val lambdaNeg869178126: @Composable () -> Unit = { lambdaNeg869178126Body92() }

internal val lambda386836650: @Composable (RowScope) -> Unit = { lambda386836650Body93(scope = it) }

internal val lambda475565635: @Composable () -> Unit = { lambda475565635Body94() }

internal val lambda1971932818: @Composable (RowScope) -> Unit = { lambda1971932818Body95(scope = it) }

internal val lambda36010960: @Composable (RowScope) -> Unit = { lambda36010960Body96(scope = it) }

internal val lambda281075315: @Composable (RowScope) -> Unit = { lambda281075315Body97(scope = it) }

internal val lambda494692401: @Composable (RowScope) -> Unit = { lambda494692401Body98(scope = it) }

internal val lambdaNeg470473838: @Composable (RowScope) -> Unit =
    { lambdaNeg470473838Body99(scope = it) }

internal val lambdaNeg256856752: @Composable (RowScope) -> Unit =
    { lambdaNeg256856752Body100(scope = it) }

internal val lambdaNeg381744853: @Composable () -> Unit = { lambdaNeg381744853Body101() }

internal val lambda1872547338: @Composable () -> Unit = { lambda1872547338Body102() }

internal val lambdaNeg1607248559: @Composable () -> Unit = { lambdaNeg1607248559Body103() }

internal val lambdaNeg1466090298: @Composable (RowScope) -> Unit =
    { lambdaNeg1466090298Body104(scope = it) }

internal val lambda898375172: @Composable (RowScope) -> Unit = { lambda898375172Body105(scope = it) }

internal val lambdaNeg299518817: @Composable () -> Unit = { lambdaNeg299518817Body106() }

internal val lambda1774607647: @Composable () -> Unit = { lambda1774607647Body107() }

internal val lambda2085998718: @Composable () -> Unit = { lambda2085998718Body108() }

internal val lambda239326870: @Composable () -> Unit = { lambda239326870Body109() }

internal val lambdaNeg1161564619: @Composable () -> Unit =
    { lambdaNeg1161564619Body110() }

internal val lambda257753623: @Composable () -> Unit = { lambda257753623Body111() }

internal val lambdaNeg1143137866: @Composable () -> Unit =
    { lambdaNeg1143137866Body112() }

internal val lambda276180376: @Composable () -> Unit = { lambda276180376Body113() }

internal val lambdaNeg2028075775: @Composable () -> Unit = { lambdaNeg2028075775Body114() }

internal val lambdaNeg1152944328: @Composable () -> Unit =
    { lambdaNeg1152944328Body115() }

internal val lambda873817374: @Composable () -> Unit = { lambda873817374Body116() }

internal val lambda1121251012: @Composable () -> Unit = { lambda1121251012Body117() }

internal val lambdaNeg1543750429: @Composable () -> Unit = { lambdaNeg1543750429Body118() }

internal val lambdaNeg1860139697: @Composable (RowScope) -> Unit =
    { lambdaNeg1860139697Body119(scope = it) }

internal val lambdaNeg1433585199: @Composable (RowScope) -> Unit =
    { lambdaNeg1433585199Body120(scope = it) }

internal val lambda1282705814: @Composable () -> Unit = { lambda1282705814Body121() }

internal val lambda1189996013: @Composable () -> Unit = { lambda1189996013Body122() }

internal val lambda115602379: @Composable () -> Unit = { lambda115602379Body123() }

internal val lambda620293931: @Composable () -> Unit = { lambda620293931Body124() }

internal val lambdaNeg1778679861: @Composable () -> Unit = { lambdaNeg1778679861Body125() }

internal val lambdaNeg2009942580: @Composable () -> Unit = { lambdaNeg2009942580Body126() }

internal val lambdaNeg1681684218: @Composable () -> Unit = { lambdaNeg1681684218Body127() }

internal val lambda1233823237: @Composable (RowScope) -> Unit = { lambda1233823237Body128(scope = it) }

internal val lambda688950663: @Composable (RowScope) -> Unit = { lambda688950663Body129(scope = it) }

internal val lambda1002806476: @Composable () -> Unit = { lambda1002806476Body130() }

// Label shown before the sort options.
@Composable
internal fun lambdaNeg1566289368Body1() {
    // The body reads no state and takes no arguments, so it shows the same text on every
    // recomposition.
    Text("Подреди по")
}
