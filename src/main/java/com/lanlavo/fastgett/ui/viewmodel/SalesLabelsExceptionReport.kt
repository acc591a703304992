/*
 * Passes the exception's message to onError, or a fixed fallback text when there is no message.
 */
package com.lanlavo.fastgett.ui.viewmodel

class SalesLabelsExceptionReport(private val onError: (String) -> Unit, private val e: Exception) {
                fun report() {
                    onError(e.message ?: "Грешка при продажби.")
                }
            }
