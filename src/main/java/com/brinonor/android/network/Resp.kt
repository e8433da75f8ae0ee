package com.brinonor.android.network

/**
 * Gson fills fields reflectively, bypassing Kotlin null checks. So data and errMsg can be null at
 * runtime even though they are declared non-null.
 */
data class Resp<T>(val returnValue: Int, val errMsg: String, val data: T) {
    /**
     * Only a returnValue of exactly 0 counts as success. Any other code, including a positive one,
     * is a failure.
     */
    fun isSuccess(): Boolean = returnValue == 0

    /** Whether the call succeeded, by the same rule as isSuccess(). */
    val isSuccess: Boolean
        @JvmName("isSuccessValue") get() = isSuccess()
}
