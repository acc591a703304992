/*
 * Hands a prepared list of document UI rows to onLoaded, unchanged, when report is called.
 */
package com.lanlavo.fastgett.ui.viewmodel

class SalesLabelsLoadedReport(private val onLoaded: (List<DeliveryRequestDocUi>) -> Unit, private val ui: List<DeliveryRequestDocUi>) {
                fun report() {
                    onLoaded(ui)
                }
            }
