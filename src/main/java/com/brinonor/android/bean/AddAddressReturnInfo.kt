/*
 * Wraps a single non-null Int id in an immutable data class.
 */
package com.brinonor.android.bean

data class AddAddressReturnInfo(
    val id: Int
)
