package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

// --- Transfer ---
data class CreateTransferBatchRequestDTO(
    @SerializedName("source_object_id")
    val sourceObjectId: Int,
    
    @SerializedName("dest_object_id")
    val destObjectId: Int,
    
    @SerializedName("lines")
    val lines: List<CreateOperationDTO>
)
