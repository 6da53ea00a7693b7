/*
 * Tells which area the controller's section points at; items highlight only under RESULTS.
 */
package com.zalleno.mobile.tv

enum class SearchSection { KEYBOARD, RESULTS }
