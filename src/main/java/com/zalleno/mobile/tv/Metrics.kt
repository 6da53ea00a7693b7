package com.zalleno.mobile.tv

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Scales dp and sp values by a single factor. */
data class Metrics(val s: Float) {
    /**
     * With s = 1.5, dp(8) is 12.dp, and sp scales the same way.
     */
    fun dp(value: Number) = (value.toFloat() * s).dp
    fun sp(value: Number) = (value.toFloat() * s).sp
}
