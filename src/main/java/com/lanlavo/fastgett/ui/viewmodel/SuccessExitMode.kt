package com.lanlavo.fastgett.ui.viewmodel

/** Поведение след успешно действие. */
enum class SuccessExitMode {
    POP_HOME,
    STAY_RESET,
    CHECK_QUEUE_THEN_EXIT
}
