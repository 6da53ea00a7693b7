package com.zalleno.mobile.tv

/** Código de emparejamiento con su URL, vencimiento y si fue renovado. */
internal data class Pairing(val code: String, val url: String, val deadline: Long, val renewed: Boolean)
