package com.zalleno.mobile.data

/** Un género con su conteo. */
data class Genre(val slug: String, val label: String, val total: Int = 0)
