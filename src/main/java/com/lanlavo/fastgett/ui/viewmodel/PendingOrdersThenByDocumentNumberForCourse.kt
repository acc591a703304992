/*
 * Adds an ascending documentNumber tie-breaker to any previous comparator, so cards the previous
 * comparator finds equal still get a fixed order.
 */
package com.lanlavo.fastgett.ui.viewmodel

class PendingOrdersThenByDocumentNumberForCourse(private val previous: Comparator<PendingOrderCardUi>) : Comparator<PendingOrderCardUi> {
                                override fun compare(o: PendingOrderCardUi, o1: PendingOrderCardUi): Int {
                                    return previous.let { cmp ->
                                        val res = cmp.compare(o, o1)
                                        // Only a 0 from previous falls through to the tie-breaker;
                                        // for example, two cards in the same course with document
                                        // numbers 5 and 7 come out with 5 first.
                                        if (res != 0) res else {
                                            val proj = compareBy<PendingOrderCardUi> { it.documentNumber }
                                            proj.compare(o, o1)
                                        }
                                    }
                                }
                            }
