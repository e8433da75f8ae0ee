/*
 * Shows a merchant's store dashboard and lets the user edit store settings. getStoreData loads
 * today's summary for the stored user, fills the header and totals, keeps store_info in storeInfo,
 * then calls getStoreInfo for the store's details. getStoreInfo wires the edit rows to child
 * screens, and onActivityResult handles what they return. Edits go through updateStoreInfo, which
 * on success reloads everything through getStoreData, so storeInfo must be loaded before any edit
 * or order screen can act.
 */
package com.brinonor.android.view

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import com.jaeger.library.StatusBarUtil
import com.brinonor.android.GlideApp
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.bean.StoreInfo
import com.brinonor.android.bean.StoreInfoUpdateReq
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.OrderService
import com.brinonor.android.network.UserService
import com.brinonor.android.view.widget.ChangeStoreStatusDialog
import kotlinx.android.synthetic.main.activity_store_center.*

/**
 * 商家中心
 */
class StoreCenterActivity : BaseActivity() {
    // Kept so a second tap while the dialog is showing does not open another one.
    var changeStoreStatusDialog: ChangeStoreStatusDialog? = null

    // Null until the first successful summary load; every click handler and updateStoreInfo do
    // nothing while it is null.
    var storeInfo: StoreInfo? = null

    // request codes for onActivityResult
    val CHANGE_NAME = 0x22
    // Each request code is distinct so onActivityResult can tell which child screen returned.
    val CHANGE_ADDRESS = 0x33
    val CHANGE_TIME = 0x44
    val CHANGE_MAP = 0x55

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_center)
        StatusBarUtil.setColor(this, Color.parseColor("#CECECE"), 0)
        topBar.setOnLeftClickCallBack { finish() }

        //修改门店开关店
        storeStausLayout.setOnClickListener {
            // A new dialog is built only when none exists or the previous one is no longer added
            // to the fragment manager.
            if (changeStoreStatusDialog == null || !changeStoreStatusDialog!!.isAdded) {
                changeStoreStatusDialog = ChangeStoreStatusDialog()
                changeStoreStatusDialog!!.setOnItemClickCallBack {
                    // The value the dialog reports is sent as the "is_close" field of the store.
                    updateStoreInfo("is_close", it)
                }
                // Passes the current closed flag to the dialog, defaulting to 0 when the store has
                // not loaded yet.
                changeStoreStatusDialog!!.show(supportFragmentManager, storeInfo?.is_close ?: 0)
            }
        }

        //核销码
        checkCodeTV.setOnClickListener {
            // Taps before the store has loaded are ignored because storeInfo is still null.
            storeInfo?.let {
                startActivity(
                    Intent(this, StoreOrderActivity::class.java).putExtra(
                        "StoreId",
                        it.store_id
                    )
                )
            }
        }

        //订单
        storeOrderLayout.setOnClickListener {
            storeInfo?.let {
                startActivity(
                    Intent(this, StoreOrderActivity::class.java).putExtra(
                        "StoreId",
                        it.store_id
                    )
                )
            }
        }

        // Starts the load chain: summary first, then store details.
        getStoreData()
    }

    //修改门店
    fun updateStoreInfo(key: String, value: String) {
        // The request needs the store_id, so nothing is sent until storeInfo is loaded.
        storeInfo?.let {
            OrderService.get.storeInfoUpdate(
                StoreInfoUpdateReq(
                    it.store_id,
                    key,
                    value
                )
            )
                .bindThreadAndLifeCycle(this)
                .subscribe({
                    if (it.isSuccess) {
                        // Refetches the summary rather than patching fields, so the status text,
                        // name and time all reflect what the server now holds.
                        getStoreData()
                    } else
                        toast(it.errMsg)
                }, { ex ->
                    ex.printStackTrace()
                })
        }
    }

    private fun getStoreData() {
        // Without saved user info there is no user_id to query, and the screen stays empty.
        PreferenceUtil.getUserInfo()?.let { self ->
            OrderService.get.getStoreTodaySummary(self.user_id)
                .bindThreadAndLifeCycle(this)
                .subscribe({
                    if (it.isSuccess) {
                        it.data?.let { data ->
                            val store = data.store_info
                            // Assigned even when store_info is null, which clears storeInfo and
                            // turns the edit actions back off.
                            storeInfo = store
                            store?.let { st ->
                                GlideApp.with(this).load(st.image_url).into(avatarIV)
                                // Only is_close == 1 shows the closed text; 0 or any other value
                                // shows the open text.
                                storeStatusTV.text = if (st.is_close == 1) "歇业中" else "营业中"
                                storeName.text = st.name
                                storeNameTV.text = st.name
                                // For example, open_time "09:00" and close_time "21:00" show as
                                // "09:00-21:00".
                                storeTimeTV.text = st.open_time + "-" + st.close_time
                                totalSellTV.text = data.total_price.toString()
                                orderNumTV.text = data.total_order.toString()
                                // The detail request is chained here because it needs the store_id
                                // from the summary.
                                getStoreInfo(st.store_id)
                            }
                        }
                    } else
                        toast(it.errMsg)
                }, { ex ->
                    ex.printStackTrace()
                })
        }
    }

    // The edit rows get their click handlers only after this request succeeds, and each handler
    // captures this response's data, so it passes the values as they were at load time; every
    // reload registers them again with fresh data.
    fun getStoreInfo(storeId: Int) {
        UserService.get.getStoreDetail(storeId)
            .bindThreadAndLifeCycle(this)
            .subscribe({
                if (it.isSuccess) {
                    it.data?.let { data ->
                        storeAddressTV.text = data.address
                        storeMapLayout.setOnClickListener {
                            startActivity(
                                Intent(
                                    this,
                                    ChangeStoreMapActivity::class.java
                                ).putExtra("Lng", data.lng).putExtra("Lat", data.lat)
                            )
                        }
                        storeNameLayout.setOnClickListener {
                            startActivityForResult(
                                Intent(
                                    this,
                                    StoreNameActivity::class.java
                                ).putExtra("IsModifyName", true).putExtra(
                                    "StoreName",
                                    data.name
                                ), CHANGE_NAME
                            )
                        }
                        storeAddressLayout.setOnClickListener {
                            startActivityForResult(
                                Intent(
                                    this,
                                    StoreNameActivity::class.java
                                ).putExtra("IsModifyName", false).putExtra(
                                    "StoreAddress",
                                    data.address
                                ), CHANGE_ADDRESS
                            )
                        }
                        storeTimeLayout.setOnClickListener {
                            startActivityForResult(
                                Intent(
                                    this,
                                    ChangeStoreTimeActivity::class.java
                                ).putExtra("StoreId", storeId).putExtra(
                                    "OpenTime",
                                    data.open_time
                                ).putExtra("CloseTime", data.close_time), CHANGE_TIME
                            )
                        }
                        // Started for a result with CHANGE_MAP, so returning with RESULT_OK
                        // reloads the screen.
                        storeMapLayout.setOnClickListener {
                            startActivityForResult(
                                Intent(this, ChangeStoreMapActivity::class.java)
                                    .putExtra("StoreId", storeId).putExtra(
                                        "Lng",
                                        data.lng
                                    ).putExtra("Lat", data.lat), CHANGE_MAP
                            )
                        }
                    }
                } else
                    toast(it.errMsg)
            }, { ex ->
                ex.printStackTrace()
            })
    }

    // Results other than RESULT_OK, such as the user backing out, change nothing.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            if (requestCode == CHANGE_NAME) {
                val name = data?.getStringExtra("StoreName")
                name?.let {
                    // The labels are updated right away, before the server request finishes; the
                    // reload after a successful update then overwrites them with server values.
                    storeName.text = it
                    storeNameTV.text = it
                    updateStoreInfo("name", it)
                }
            } else if (requestCode == CHANGE_ADDRESS) {
                val address = data?.getStringExtra("StoreAddress")
                address?.let {
                    storeAddressTV.text = it
                    updateStoreInfo("address", it)
                }
            } else if (requestCode == CHANGE_TIME || requestCode == CHANGE_MAP) {
                // These screens return no data that is read here, and they were given the StoreId,
                // so the screen simply reloads to show the current time and location.
                getStoreData()
            }
        }
    }
}
