/*
 * Generic wrapper for a code and a typed body, where only code 0 counts as success.
 */
package com.brinonor.android.network

data class AgoraResp<T>(
  val Code: Int,
  val Body: T
) {
  val isSuccess: Boolean
    get() = Code == 0
}
