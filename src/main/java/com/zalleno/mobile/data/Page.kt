package com.zalleno.mobile.data

/** Una página del catálogo paginado. */
data class Page(
    val items: List<Title> = emptyList(),
    val page: Int = 1,
    val pages: Int = 1,
    val total: Int = 0,
)
