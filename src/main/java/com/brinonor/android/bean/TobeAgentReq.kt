/*
 * Carries a name, phone and address as three required, non-null strings in one line.
 */
package com.brinonor.android.bean

data class TobeAgentReq(val name: String, val phone: String, val address: String)
