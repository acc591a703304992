/*
 * Reports a failed operations request to onError as "HTTP " plus the response status code, for
 * example "HTTP 500".
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.OperationDTO
import retrofit2.Response

class SalesLabelsHttpErrorReport(private val onError: (String) -> Unit, private val resp: Response<List<OperationDTO>>) {
                fun report() {
                    onError("HTTP " + resp.code())
                }
            }
