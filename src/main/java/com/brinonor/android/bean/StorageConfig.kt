/*
 * Bundles storage keys, bucket, region and vendor codes; the val prefix list itself remains
 * mutable.
 */
package com.brinonor.android.bean

import java.util.ArrayList

data class StorageConfig(
    val accessKey: String,
    val bucket: String,
    val fileNamePrefix: ArrayList<String>,
    val region: Int,
    val secretKey: String,
    val vendor: Int
)
