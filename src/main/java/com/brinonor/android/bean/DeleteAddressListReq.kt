/*
 * Request body carrying the ids of the addresses to delete together.
 */
package com.brinonor.android.bean

import java.util.ArrayList

data class DeleteAddressListReq(val ids: ArrayList<Int>)
