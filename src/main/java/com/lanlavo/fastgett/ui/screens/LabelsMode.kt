package com.lanlavo.fastgett.ui.screens

// Режимы работы с этикетками
enum class LabelsMode { SendToBarcodePrinterPro, DirectPrint }
