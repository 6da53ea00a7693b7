package com.zalleno.mobile.tv

/** Activation states. */
private enum class AccessState {
    CHECKING, PENDING, AWAITING, ACTIVE, EXPIRED, SUSPENDED, UNLINKED, ERROR,
}
