/*
 * Enumerates eight activation states, from CHECKING through ERROR.
 */
package com.zalleno.mobile.tv

/** Activation states. */
internal enum class AccessState {
    CHECKING, PENDING, AWAITING, ACTIVE, EXPIRED, SUSPENDED, UNLINKED, ERROR,
}
