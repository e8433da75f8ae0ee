package com.brinonor.android.global

object StoreManager {
  /**
   * The existing comment lists 0 and 1 as the order types; the default is 1.
   */
  var orderType: Int = 1// 0.跑腿 1.代购

}
