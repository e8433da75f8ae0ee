/*
 * Wraps a single non-null resourceId string in an immutable data class.
 */
package com.brinonor.android.bean

data class AcquireReturnInfo(
    val resourceId: String
)
