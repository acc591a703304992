/*
 * Holds the composable lambdas of the order document screen as single values in an object and at
 * top level, so one instance serves every composition instead of a new lambda being built each
 * time. Inside the object, private fields forward to named body functions, and internal fields
 * build keyed instances with composableLambdaInstance, each cast to the Function2 or Function3
 * shape that Compose uses for a composable without or with a RowScope receiver. Below the object,
 * top-level values forward to further body functions and take RowScope as an ordinary argument
 * named scope. Only a few bodies are written out here: a user icon, arrow icons, and short button
 * and label texts.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Every field is set once, when the object is first used, and none of the lambdas captures state:
 * each one only calls a function or shows fixed content. So sharing one instance across screens
 * and recompositions changes nothing about what it draws.
 */
object `ComposableSingletons$OrderDocumentScreenKt` {

    /**
     * A field typed RowScope.() -> Unit runs with the row as its receiver, so its body can use
     * row-only modifiers such as align or weight. A field typed () -> Unit gets no such scope.
     */
    private val orderDocumentLambda1: @Composable RowScope.() -> Unit = { lambda_1721215265_lambda_0() }

    /**
     * Each private field only forwards, with no arguments, to the body function it names. To
     * change what appears, edit that function, not this field.
     */
    private val orderDocumentLambda2: @Composable () -> Unit = { lambda__1566289368_lambda_1() }

    private val orderDocumentLambda3: @Composable RowScope.() -> Unit = { lambda_1796218983_lambda_2() }

    private val orderDocumentLambda4: @Composable RowScope.() -> Unit = { lambda_2080204521_lambda_3() }

    private val orderDocumentLambda5: @Composable () -> Unit = { lambda__694770770_lambda_4() }

    private val orderDocumentLambda6: @Composable RowScope.() -> Unit = { lambda_1044669830_lambda_5() }

    private val orderDocumentLambda7: @Composable RowScope.() -> Unit = { lambda_1328655368_lambda_6() }

    private val orderDocumentLambda8: @Composable () -> Unit = { lambda__1446319923_lambda_7() }

    private val orderDocumentLambda9: @Composable RowScope.() -> Unit = { lambda_293120677_lambda_8() }

    private val orderDocumentLambda10: @Composable RowScope.() -> Unit = { lambda_577106215_lambda_9() }

    private val orderDocumentLambda11: @Composable () -> Unit = { lambda_2097098220_lambda_10() }

    private val orderDocumentLambda12: @Composable RowScope.() -> Unit = { lambda__174442938_lambda_11() }

    private val orderDocumentLambda13: @Composable () -> Unit = { lambda_1345549067_lambda_12() }

    private val orderDocumentLambda14: @Composable RowScope.() -> Unit = { lambda__925992091_lambda_13() }

    private val orderDocumentLambda15: @Composable () -> Unit = { lambda_593999914_lambda_14() }

    private val orderDocumentLambda16: @Composable RowScope.() -> Unit = { lambda_384031698_lambda_15() }

    private val orderDocumentLambda17: @Composable RowScope.() -> Unit = { lambda_597648784_lambda_16() }

    private val orderDocumentRowLambdaF0: @Composable RowScope.() -> Unit = { lambda__367517455_lambda_17() }

    private val orderDocumentLambda19: @Composable () -> Unit = { lambda__278788470_lambda_18() }

    /**
     * Despite its lettered name, this field has the same RowScope receiver shape as the numbered
     * fields around it and likewise only forwards to its body function.
     */
    private val orderDocumentRowLambdaA: @Composable RowScope.() -> Unit = { lambda__1119066608_lambda_19() }

    private val orderDocumentLambda21: @Composable RowScope.() -> Unit = { lambda__905449522_lambda_20() }

    private val orderDocumentColumnLambdaA: @Composable () -> Unit = { lambda__1030337623_lambda_21() }

    private val orderDocumentLambda23: @Composable RowScope.() -> Unit = { lambda__1870615761_lambda_22() }

    private val orderDocumentLambda24: @Composable () -> Unit = { lambda__1781886776_lambda_23() }

    private val orderDocumentLambda25: @Composable RowScope.() -> Unit = { lambda_1672802382_lambda_24() }

    private val orderDocumentLambda26: @Composable RowScope.() -> Unit = { lambda_1886419468_lambda_25() }

    private val orderDocumentLambda27: @Composable () -> Unit = { lambda_1761531367_lambda_26() }

    private val orderDocumentLambda28: @Composable RowScope.() -> Unit = { lambda__581845077_lambda_27() }

    private val orderDocumentLambda29: @Composable () -> Unit = { lambda__493116092_lambda_28() }

    private val orderDocumentLambda30: @Composable RowScope.() -> Unit = { lambda__1664867525_lambda_29() }

    private val orderDocumentLambda31: @Composable RowScope.() -> Unit = { lambda__236481948_lambda_30() }

    private val orderDocumentRowLambdaB: @Composable RowScope.() -> Unit = { lambda__1333394230_lambda_31() }

    private val orderDocumentRowLambdaC: @Composable RowScope.() -> Unit = { lambda__1119777144_lambda_32() }

    private val orderDocumentColumnLambdaB: @Composable () -> Unit = { lambda__1244665245_lambda_33() }

    private val orderDocumentLambda35: @Composable RowScope.() -> Unit = { lambda__2084943383_lambda_34() }

    private val orderDocumentLambda36: @Composable RowScope.() -> Unit = { lambda__1871326297_lambda_35() }

    private val orderDocumentLambda37: @Composable () -> Unit = { lambda__1996214398_lambda_36() }

    private val orderDocumentLambda38: @Composable () -> Unit = { lambda_258077793_lambda_37() }

    private val orderDocumentRowLambdaD: @Composable RowScope.() -> Unit = { lambda__1439155565_lambda_38() }

    private val orderDocumentRowLambdaE: @Composable RowScope.() -> Unit = { lambda__1225538479_lambda_39() }

    private val orderDocumentLambda41: @Composable RowScope.() -> Unit = { lambda_2104262578_lambda_40() }

    private val orderDocumentLambda42: @Composable RowScope.() -> Unit = { lambda__1812816820_lambda_41() }

    private val orderDocumentLambda43: @Composable RowScope.() -> Unit = { lambda__282190603_lambda_42() }

    private val orderDocumentLambda44: @Composable () -> Unit = { lambda__2101975733_lambda_43() }

    private val orderDocumentLambda45: @Composable () -> Unit = { lambda_712345590_lambda_44() }

    private val orderDocumentLambda46: @Composable () -> Unit = { lambda_1113765864_lambda_45() }

    private val orderDocumentColumnLambdaC: @Composable () -> Unit = { lambda__1310587237_lambda_46() }

    /**
     * Takes the SnackbarData of the message being shown and passes it to its body. This is the
     * same shape as the snackbar parameter of a Material 3 SnackbarHost.
     */
    private val orderDocumentLambda48: @Composable (SnackbarData) -> Unit = { lambda_185549161_lambda_47(it) }

    private val orderDocumentLambda49: @Composable () -> Unit = { lambda_1103206243_lambda_48() }

    private val orderDocumentLambda50: @Composable RowScope.() -> Unit = { lambda_2112900766_lambda_49() }

    private val orderDocumentRowLambdaF: @Composable RowScope.() -> Unit = { lambda__1348589533_lambda_50() }

    private val orderDocumentLambda52: @Composable RowScope.() -> Unit = { lambda__90824350_lambda_51() }

    private val orderDocumentLambda53: @Composable RowScope.() -> Unit = { lambda__1760097461_lambda_52() }

    private val orderDocumentLambda54: @Composable RowScope.() -> Unit = { lambda_1334111676_lambda_53() }

    private val orderDocumentLambda55: @Composable RowScope.() -> Unit = { lambda__87299108_lambda_54() }

    private val orderDocumentLambda56: @Composable RowScope.() -> Unit = { lambda_766889216_lambda_55() }

    private val orderDocumentLambda57: @Composable RowScope.() -> Unit = { lambda_999927529_lambda_56() }

    private val orderDocumentLambda58: @Composable RowScope.() -> Unit = { lambda_1831653239_lambda_57() }

    private val orderDocumentLambda59: @Composable RowScope.() -> Unit = { lambda_62842235_lambda_58() }

    private val orderDocumentLambda60: @Composable () -> Unit = { lambda_773965622_lambda_59() }

    private val orderDocumentLambda61: @Composable () -> Unit = { lambda__495916868_lambda_60() }

    private val orderDocumentLambda62: @Composable () -> Unit = { lambda__822112618_lambda_61() }

    private val orderDocumentLambda63: @Composable () -> Unit = { lambda_1282958108_lambda_62() }

    private val orderDocumentLambda64: @Composable RowScope.() -> Unit = { lambda__1805153938_lambda_64() }

    private val orderDocumentLambda65: @Composable RowScope.() -> Unit = { lambda__402620443_lambda_66() }

    private val orderDocumentLambda66: @Composable () -> Unit = { lambda__1257416502_lambda_67() }

    private val orderDocumentLambda67: @Composable () -> Unit = { lambda_991798980_lambda_68() }

    /**
     * The key -1030337623 equals the number in the field name, with the leading underscore
     * standing for the minus sign. Compose identifies this lambda's group by the key, so two
     * instances must not share one. The cast to Function2<Composer, Int, Unit> matches how Compose
     * calls a composable with no parameters: the Composer plus an Int of change flags.
     */
    internal val `lambda$_1030337623` = composableLambdaInstance(
        -1030337623,
        false,
        @Composable fun() {
            // size(56.dp) fixes both width and height at 56 dp, and "user" is the content
            // description that accessibility services read out.
            Icon(Icons.Filled.Person, "user", Modifier.size(56.dp))
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * Function3 puts the RowScope receiver before the Composer and the flags, so a caller must
     * supply a row to invoke this instance.
     */
    internal val `lambda$_1119066608` = composableLambdaInstance(
        -1119066608,
        false,
        @Composable fun RowScope.() {
            // Modifier.align here is the RowScope variant, which centres the arrow vertically
            // within the row. The AutoMirrored icon flips horizontally in right-to-left layouts.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                "access",
                Modifier.align(Alignment.CenterVertically)
            )
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The block is a reference to a member function of this object rather than an inline body, so
     * the content of this instance is defined in that function. The key still follows the field
     * name.
     */
    internal val `lambda$_1244665245` = composableLambdaInstance(
        -1244665245,
        false,
        `ComposableSingletons$OrderDocumentScreenKt`::`lambda__1244665245$lambda$33`
    ) as Function2<Composer, Int, Unit>

    /**
     * A fixed English button text rather than a string resource. The same text "Update" also
     * appears in lambda$_1225538479, under its own key.
     */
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

    /**
     * As with lambda$_1244665245, the content comes from the referenced member function, and the
     * key is the field's number made negative.
     */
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

    /**
     * A fixed English label. Changing the wording means editing the string here.
     */
    internal val `lambda$_1439155565` = composableLambdaInstance(
        -1439155565,
        false,
        @Composable fun RowScope.() {
            Text("Cancel")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_1225538479` = composableLambdaInstance(
        -1225538479,
        false,
        @Composable fun RowScope.() {
            Text("Update")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Its body is the same as lambda$_1119066608, but the distinct key -1439866101 keeps the two
     * instances apart, so editing one leaves the other unchanged.
     */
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

    /**
     * The block is the expiryDatePlaceholder value of OrderDocumentScreenLabels. This instance
     * only gives that placeholder a fixed key and the no-parameter shape; what it shows is decided
     * in OrderDocumentScreenLabels.
     */
    internal val `lambda$_1161564619` = composableLambdaInstance(
        -1161564619,
        false,
        OrderDocumentScreenLabels.expiryDatePlaceholder
    ) as Function2<Composer, Int, Unit>

    /**
     * Works like the expiry placeholder above, but for productionDatePlaceholder, under the
     * separate key -1143137866.
     */
    internal val `lambda$_1143137866` = composableLambdaInstance(
        -1143137866,
        false,
        OrderDocumentScreenLabels.productionDatePlaceholder
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$_1152944328` = composableLambdaInstance(
        -1152944328,
        false,
        `ComposableSingletons$OrderDocumentScreenKt`::`lambda__1152944328$lambda$115`
    ) as Function2<Composer, Int, Unit>

    /**
     * Cast to the RowScope form, so a caller passes the row first. The content comes from the
     * referenced member function numbered 120.
     */
    internal val `lambda$_1433585199` = composableLambdaInstance(
        -1433585199,
        false,
        `ComposableSingletons$OrderDocumentScreenKt`::`lambda__1433585199$lambda$120`
    ) as Function3<RowScope, Composer, Int, Unit>
}

// Composable lambda singletons of the order document screen.
internal val lambda744961261: @Composable () -> Unit = { lambda744961261Body69() }

/**
 * Unlike the RowScope receiver fields inside the object, this value takes RowScope as its argument
 * and passes it on by name as scope, so the body function receives the row explicitly.
 */
internal val lambda1008126211: @Composable (RowScope) -> Unit = { lambda1008126211Body70(scope = it) }

internal val lambda781209171: @Composable () -> Unit = { lambda781209171Body71() }

internal val lambda779080397: @Composable () -> Unit = { lambda779080397Body72() }

internal val lambda434689846: @Composable () -> Unit = { lambda434689846Body73() }

internal val lambda262659085: @Composable () -> Unit = { lambda262659085Body74() }

internal val lambda476276171: @Composable () -> Unit = { lambda476276171Body75() }

internal val lambda689893257: @Composable () -> Unit = { lambda689893257Body76() }

internal val lambdaNeg481858176: @Composable (RowScope) -> Unit = { lambdaNeg481858176Body77(scope = it) }

internal val lambda1817349000: @Composable (RowScope) -> Unit = { lambda1817349000Body78(scope = it) }

internal val lambdaNeg901934034: @Composable (RowScope) -> Unit = { lambdaNeg901934034Body79(scope = it) }

internal val lambdaNeg688316948: @Composable (RowScope) -> Unit = { lambdaNeg688316948Body80(scope = it) }

internal val lambdaNeg1653483187: @Composable (RowScope) -> Unit = { lambdaNeg1653483187Body81(scope = it) }

/**
 * The number in this name matches the key of lambda$_1439866101 in the object. The two are still
 * separate values: this one calls lambdaNeg1439866101Body82, and editing either leaves the other
 * unchanged.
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

/**
 * Shares its number with the keyed expiry placeholder instance in the object, but it forwards to
 * its own body function, lambdaNeg1161564619Body110, not to that instance or to
 * OrderDocumentScreenLabels.
 */
internal val lambdaNeg1161564619: @Composable () -> Unit =
    { lambdaNeg1161564619Body110() }

internal val lambda257753623: @Composable () -> Unit = { lambda257753623Body111() }

internal val lambdaNeg1143137866: @Composable () -> Unit =
    { lambdaNeg1143137866Body112() }

internal val lambda276180376: @Composable () -> Unit = { lambda276180376Body113() }

internal val lambdaNeg2028075775: @Composable () -> Unit = { lambdaNeg2028075775Body114() }

/**
 * Shares its number with lambda$_1152944328 in the object, whose block is the member function
 * numbered 115. This top-level value calls lambdaNeg1152944328Body115 instead.
 */
internal val lambdaNeg1152944328: @Composable () -> Unit =
    { lambdaNeg1152944328Body115() }

internal val lambda873817374: @Composable () -> Unit = { lambda873817374Body116() }

internal val lambda1121251012: @Composable () -> Unit = { lambda1121251012Body117() }

internal val lambdaNeg1543750429: @Composable () -> Unit = { lambdaNeg1543750429Body118() }

internal val lambdaNeg1860139697: @Composable (RowScope) -> Unit =
    { lambdaNeg1860139697Body119(scope = it) }

/**
 * Like the other (RowScope) values, it hands the row to its body as the named argument scope. The
 * same number is used as a key inside the object for a separate RowScope instance.
 */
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

/**
 * The last of the top-level wrappers. Like the others, it captures nothing and only calls its
 * numbered body function, so the value can be reused wherever a no-parameter composable is
 * expected.
 */
internal val lambda1002806476: @Composable () -> Unit = { lambda1002806476Body130() }

// Label shown before the sort options.
@Composable
internal fun lambdaNeg1566289368Body1() {
    // A fixed Bulgarian string rather than a string resource, so this label shows the same text
    // whatever the device locale.
    Text("Подреди по")
}
