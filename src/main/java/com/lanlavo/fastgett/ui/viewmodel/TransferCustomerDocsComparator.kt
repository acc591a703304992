package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.OperationDTO

// Orders groups by their latest userRealTime, newest first; groups without times count as "".
class TransferCustomerDocsComparator : Comparator<Map.Entry<String, List<OperationDTO>>> {
    /**
     * Comparison is on strings, so empty groups sort last and times must share one sortable
     * format.
     */
    override fun compare(left: Map.Entry<String, List<OperationDTO>>, right: Map.Entry<String, List<OperationDTO>>): Int = right.value.mapNotNull { it.userRealTime }.maxOrNull().orEmpty().compareTo(left.value.mapNotNull { it.userRealTime }.maxOrNull().orEmpty())
}
