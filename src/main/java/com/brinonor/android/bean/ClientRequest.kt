/*
 * Wraps the single required integer resourceExpiredHour, with no default or range check.
 */
package com.brinonor.android.bean

data class ClientRequest(
    val resourceExpiredHour: Int
)
