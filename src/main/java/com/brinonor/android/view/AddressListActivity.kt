/*
 * Shows the signed-in user's saved addresses and either returns a tapped one to the caller or
 * opens it for editing, depending on the IsSelect extra read once in onCreate. The list is fetched
 * from UserService in loadData, which onResume calls, so the list reloads each time the screen
 * comes back into view, including after AddAddressActivity closes. After each request ends, the
 * empty-state text is shown or hidden according to what the adapter holds.
 */
package com.brinonor.android.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.bean.AddressInfo
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.UserService
import com.brinonor.android.view.adapter.AddressAdapter
import com.brinonor.android.view.widget.TopActionBar

class AddressListActivity : BaseActivity() {

    /**
     * Created with the activity; loadData replaces its contents on every resume, and the
     * empty-state check reads them.
     */
    val adapter = AddressAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address_list)
        val isSelect = intent.getBooleanExtra("IsSelect", false)
        val recyclerView = findViewById<RecyclerView>(R.id.addressRV)
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        val topBar = findViewById<TopActionBar>(R.id.topBar)
        topBar.setOnLeftClickCallBack {
            finish()
        }
        adapter.setOnItemClickCallback {
            // In select mode the tapped address is copied field by field into a new AddressInfo,
            // returned under the AddressInfo extra with RESULT_OK, and the screen closes;
            // otherwise it opens in AddAddressActivity for editing.
            if (isSelect) {
                val i = Intent()
                val addressInfo = AddressInfo()
                addressInfo.city = it.city
                addressInfo.detail_address = it.detail_address
                addressInfo.district = it.district
                addressInfo.door_no = it.door_no
                addressInfo.id = it.id
                addressInfo.isdefault = it.isdefault
                addressInfo.name = it.name
                addressInfo.phone = it.phone
                addressInfo.province = it.province
                i.putExtra("AddressInfo", addressInfo)
                setResult(Activity.RESULT_OK, i)
                finish()
            } else {
                startActivity(Intent(this, AddAddressActivity::class.java).putExtra("AddressInfo", it))
            }
        }
        adapter.setOnAddressChangeCallBack {
            startActivity(Intent(this, AddAddressActivity::class.java).putExtra("AddressInfo", it))
        }
        findViewById<RecyclerView>(R.id.addressRV).adapter = adapter
        val addAddressTV = findViewById<TextView>(R.id.addAddressTV)
        addAddressTV.setOnClickListener {
            startActivity(Intent(this, AddAddressActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()

        loadData()
    }


    fun loadData() {
        val userId = PreferenceUtil.getUserInfo()?.user_id
        // With no stored user nothing is requested, and the empty text keeps its layout
        // visibility.
        if (userId != null) {
            UserService.get
                .getAddressList(userId)
                .bindThreadAndLifeCycle(this)
                .doFinally {
                    // Runs after success and after failure alike. After an error or a failed
                    // response the adapter keeps its earlier list, so the empty text follows the
                    // last list actually loaded.
                    runOnUiThread {
                        if (adapter.data.isNullOrEmpty()) {
                            findViewById<TextView>(R.id.noDataTV)?.visibility = View.VISIBLE
                        } else {
                            findViewById<TextView>(R.id.noDataTV)?.visibility = View.GONE
                        }
                    }
                }
                .subscribe({
                    if (it.isSuccess) {
                        // A null list from the response is passed on as is; the empty-state check
                        // treats null and empty the same way.
                        adapter.setData(it.data?.list)
                    } else {
                        toast(it.errMsg)
                    }
                }, {
                    it.printStackTrace()
                })
        }
    }
}
