/*
 * Orders map entries (a key with its operations) so that the entry whose operations hold the
 * greatest userRealTime comes first, comparing those values as plain strings.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.OperationDTO

// Sort docs by newest label first (per document)
                                            class DeliveryLabelsByLatestUserRealTime : Comparator<kotlin.collections.Map.Entry<String, List<OperationDTO>>> {
                                                override fun compare(o: kotlin.collections.Map.Entry<String, List<OperationDTO>>, o1: kotlin.collections.Map.Entry<String, List<OperationDTO>>): Int {
                                                    // o1 is passed first to get descending order; an
                                                    // entry with no non-null userRealTime gets "" and
                                                    // sorts last.
                                                    return compareValues(o1.value.mapNotNull { it.userRealTime }.maxOrNull() ?: "", o.value.mapNotNull { it.userRealTime }.maxOrNull() ?: "")
                                                }
                                            }
