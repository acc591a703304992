package com.lanlavo.fastgett.ui.screens

/** Опция за шаблон на палетна карта. */
data class PalletCardTemplateOption(val id: String, val displayName: String)
