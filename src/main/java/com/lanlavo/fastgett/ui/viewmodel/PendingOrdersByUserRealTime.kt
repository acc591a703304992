/*
 * Sorts pending order cards by userRealTime in ascending string order; a null time counts as "",
 * so those cards come first.
 */
package com.lanlavo.fastgett.ui.viewmodel

class PendingOrdersByUserRealTime : Comparator<PendingOrderCardUi> {
                            override fun compare(o: PendingOrderCardUi, o1: PendingOrderCardUi): Int {
                                val proj = compareBy<PendingOrderCardUi> { it.userRealTime ?: "" }
                                return proj.compare(o, o1)
                            }
                        }
