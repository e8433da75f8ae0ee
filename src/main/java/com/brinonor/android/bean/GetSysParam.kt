/*
 * Holds the system parameters as one data class of seventeen non-null properties, all fixed at
 * construction except android_hidden_live.
 */
package com.brinonor.android.bean

/**
 * android_hidden_live is a var and is part of equals and hashCode, so changing it changes both.
 */
data class GetSysParam(
    val agent_join_image_url: String,
    val app_url: String,
    val company_name: String,
    val company_url: String,
    var android_hidden_live: Int,
    val hotline: String,
    val level_desc: String,
    val privacy_url: String,
    val yinsi_url: String,
    val sh_email: String,
    val sh_phone: String,
    val sq_phone: String,
    val startup_image_url: String,
    val version: String,
    val version_desc: String,
    val version_url: String,
    val is_open_farm: Int
)
