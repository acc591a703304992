/*
 * Sorts pending order cards by course in ascending order, ignoring case by lowercasing both sides,
 * so "beta" and "Beta" compare as equal.
 */
package com.lanlavo.fastgett.ui.viewmodel

                        class PendingOrdersByCourse : Comparator<PendingOrderCardUi> {
                            override fun compare(o: PendingOrderCardUi, o1: PendingOrderCardUi): Int {
                                val proj = compareBy<PendingOrderCardUi> { it.course.lowercase() }
                                return proj.compare(o, o1)
                            }
                        }
