/*
 * Orders operation groups by key so that the group with the greatest non-null userRealTime,
 * compared as strings, comes first.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.OperationDTO

class SalesLabelsByLatestUserRealTime : Comparator<kotlin.collections.Map.Entry<String, List<OperationDTO>>> {
                                                override fun compare(o: kotlin.collections.Map.Entry<String, List<OperationDTO>>, o1: kotlin.collections.Map.Entry<String, List<OperationDTO>>): Int {
                                                    // o1 is compared first to get descending order; a
                                                    // group with no userRealTime at all gets "" and
                                                    // sorts last.
                                                    return compareValues(o1.value.mapNotNull { it.userRealTime }.maxOrNull() ?: "", o.value.mapNotNull { it.userRealTime }.maxOrNull() ?: "")
                                                }
                                            }
