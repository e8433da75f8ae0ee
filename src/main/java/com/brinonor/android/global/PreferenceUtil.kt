/*
 * Stores the signed-in user, the chosen store, system parameters and two first-run flags in the
 * app's default SharedPreferences. Objects are saved as Gson JSON strings and flags as booleans.
 * Each setter clears its key when given null, so the getter then returns null or the flag's
 * default. Writes use apply(), so the in-memory value changes at once and the disk write happens
 * later.
 */
package com.brinonor.android.global

import android.preference.PreferenceManager
import com.google.gson.Gson
import com.brinonor.android.App
import com.brinonor.android.bean.GetNearbyStoreListReturnInfo
import com.brinonor.android.bean.GetSysParam
import com.brinonor.android.bean.UserInfo

object PreferenceUtil {
  private val USERINFO_KEY = "UserInfo"
  private val STORE_KEY = "Store"
  private val IS_FIRST_KEY = "first"
  private val IS_AGREE_KEY = "isAgree"
  private val SYS_PARAM_KEY = "SysParam"

  private val gson = Gson()
  /**
   * Resolved when the object is first touched, so App.instance must already be set by then.
   */
  private val def = PreferenceManager.getDefaultSharedPreferences(App.instance)

  var userInfo: UserInfo?
    get() {
      val json = def.getString(USERINFO_KEY, null)
      // With no stored string, fromJson gets null and returns null, so a cleared key reads back as
      // null.
      return gson.fromJson(json, UserInfo::class.java)
    }
    set(value) {
      if (value == null) {
        def.edit().remove(USERINFO_KEY).apply()
      } else {
        val json = gson.toJson(value)
        def.edit().putString(USERINFO_KEY, json).apply()
      }
    }

  var store: GetNearbyStoreListReturnInfo?
    get() {
      val json = def.getString(STORE_KEY, null)
      return gson.fromJson(json, GetNearbyStoreListReturnInfo::class.java)
    }
    set(value) {
      if (value == null) {
        def.edit().remove(STORE_KEY).apply()
      } else {
        val json = gson.toJson(value)
        def.edit().putString(STORE_KEY, json).apply()
      }
    }

  /**
   * Never returns null despite the nullable type: a missing key reads as false, so consent is off
   * until stored.
   */
  var isAgree: Boolean?
    get() = def.getBoolean(IS_AGREE_KEY, false)
    set(value) {
      if (value == null) {
        def.edit().remove(IS_AGREE_KEY).apply()
      } else {
        def.edit().putBoolean(IS_AGREE_KEY, value).apply()
      }
    }
  /**
   * A missing key reads as true, so setting null makes the app look like a first run again.
   */
  var isFirst: Boolean?
    get() = def.getBoolean(IS_FIRST_KEY, true)
    set(value) {
      if (value == null) {
        def.edit().remove(IS_FIRST_KEY).apply()
      } else {
        def.edit().putBoolean(IS_FIRST_KEY, value).apply()
      }
    }

  var sysParam: GetSysParam?
    get() {
      val json = def.getString(SYS_PARAM_KEY, null)
      return gson.fromJson(json, GetSysParam::class.java)
    }
    set(value) {
      if (value == null) {
        def.edit().remove(SYS_PARAM_KEY).apply()
      } else {
        val json = gson.toJson(value)
        def.edit().putString(SYS_PARAM_KEY, json).apply()
      }
    }

  // Accessor functions for the stored user, store, system parameters and privacy consent.
  @JvmName("userInfoOf") fun getUserInfo() = userInfo
  /**
   * The JvmName renames avoid clashing with the JVM getter and setter names the properties already
   * generate.
   */
  @JvmName("userInfoTo") fun setUserInfo(value: UserInfo?) { userInfo = value }
  @JvmName("storeOf") fun getStore() = store
  @JvmName("storeTo") fun setStore(value: GetNearbyStoreListReturnInfo?) { store = value }
  @JvmName("sysParamOf") fun getSysParam() = sysParam
  @JvmName("sysParamTo") fun setSysParam(value: GetSysParam?) { sysParam = value }
  @JvmName("isAgreeOf") fun isAgree() = isAgree
  @JvmName("agreeTo") fun setAgree(value: Boolean?) { isAgree = value }
}
