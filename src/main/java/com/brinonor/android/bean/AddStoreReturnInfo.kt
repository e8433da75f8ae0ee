/*
 * Exposes a read-only store_id that starts at 0, since its setter is private.
 */
package com.brinonor.android.bean

class AddStoreReturnInfo {
    var store_id = 0
        private set
}
