/*
 * Sorts pending order cards by documentNumber in ascending natural order; cards with equal numbers
 * compare as 0, so their order is left to the sort.
 */
package com.lanlavo.fastgett.ui.viewmodel

class PendingOrdersByDocumentNumber : Comparator<PendingOrderCardUi> {
                            override fun compare(o: PendingOrderCardUi, o1: PendingOrderCardUi): Int {
                                val proj = compareBy<PendingOrderCardUi> { it.documentNumber }
                                return proj.compare(o, o1)
                            }
                        }
