package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/** Moves the lines from the source object to the destination object. */
data class CreateTransferBatchRequestDTO(
    @SerializedName("source_object_id")
    val sourceObjectId: Int,
    
    @SerializedName("dest_object_id")
    val destObjectId: Int,
    
    @SerializedName("lines")
    val lines: List<CreateOperationDTO>
)
