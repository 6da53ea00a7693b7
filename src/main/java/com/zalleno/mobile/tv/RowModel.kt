package com.zalleno.mobile.tv

import com.zalleno.mobile.data.Title

/** Modelo de una fila de títulos. */
internal data class RowModel(
    val key: String,
    val title: String,
    val items: List<Title> = emptyList(),
    val wide: Boolean = false,
    val hasMore: Boolean = false,
    val chips: List<String>? = null,
    val selectedChip: String? = null,
)
