package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable

/**
 * Each composable lambda is kept in one val, so every read returns the same instance. Passing one
 * of these instead of writing a new lambda gives Compose an equal parameter on each recomposition,
 * which lets it skip content that has not changed. None of these lambdas capture state, so one
 * shared instance can serve every call site.
 */
object `ComposableSingletons$OrderDocumentScreenKt` {

    /**
     * A RowScope receiver means this lambda can only be invoked where a RowScope is available,
     * such as a Row's content slot. Lambdas of this type cannot be passed to slots that take a
     * plain () -> Unit.
     */
    private val orderDocumentLambda1: @Composable RowScope.() -> Unit = { lambda_1721215265_lambda_0() }

    /**
     * With no receiver, this fits any composable slot typed () -> Unit.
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

    /**
     * The letter-suffixed vals do not follow the numbered sequence. To find which function a val
     * runs, read the called name rather than counting vals.
     */
    private val orderDocumentRowLambdaF0: @Composable RowScope.() -> Unit = { lambda__367517455_lambda_17() }

    private val orderDocumentLambda19: @Composable () -> Unit = { lambda__278788470_lambda_18() }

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
     * This is the only slot here that takes an argument. The SnackbarData it is invoked with is
     * passed through unchanged, so the called function sees that same message and its actions.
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

    /**
     * Up to this point each val number is one above its target's suffix: Lambda1 calls _0 and
     * Lambda19 calls _18. From here on that no longer holds: Lambda64 calls _64 and Lambda65 calls
     * _66. Match each val to its target by the called name.
     */
    private val orderDocumentLambda64: @Composable RowScope.() -> Unit = { lambda__1805153938_lambda_64() }

    private val orderDocumentLambda65: @Composable RowScope.() -> Unit = { lambda__402620443_lambda_66() }

    private val orderDocumentLambda66: @Composable () -> Unit = { lambda__1257416502_lambda_67() }

    private val orderDocumentLambda67: @Composable () -> Unit = { lambda_991798980_lambda_68() }
}
