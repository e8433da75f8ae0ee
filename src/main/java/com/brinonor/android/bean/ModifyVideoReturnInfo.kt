/*
 * Wraps a single video id; two instances are equal when their ids match.
 */
package com.brinonor.android.bean

data class ModifyVideoReturnInfo(
    val video_id: Int) {
}
