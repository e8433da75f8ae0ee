/*
 * Lets the user create an address, or edit or delete an existing one, depending on whether an
 * "AddressInfo" parcelable arrives in the intent. In edit mode the form is prefilled and cityInfo
 * is rebuilt from the stored province, city and district. Otherwise the form starts empty. The
 * region is picked in SearchCityActivity and comes back through onActivityResult, which replaces
 * cityInfo. Saving checks the fields in a fixed order and then sends an add or update request
 * through UserService, while deleting asks for confirmation first. Each request is bound to this
 * activity; success closes the screen, and a server-side failure shows its errMsg.
 */
package com.brinonor.android.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.bean.AddAddressReq
import com.brinonor.android.bean.DeleteAddressListReq
import com.brinonor.android.bean.GetAddressListReturnInfo
import com.brinonor.android.bean.GetPoiListReturnInfo
import com.brinonor.android.bean.UpdateAddressReq
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.UserService
import com.brinonor.android.view.widget.ConfirmDialog
import com.brinonor.android.view.widget.TopActionBar
import io.reactivex.functions.Consumer

class AddAddressActivity : BaseActivity() {

    /**
     * Request code that onActivityResult matches to recognise the region picker's result.
     */
    private val CHOOSE_CITY = 3
    /**
     * The selected region; null means none is chosen, which blocks saving. Its pname, cityname and
     * adname become the request's province, city and district.
     */
    var cityInfo: GetPoiListReturnInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_address)
        // A non-null extra puts the screen into edit mode, and its id is later used for update and
        // delete.
        val addressInfo = intent.getParcelableExtra<GetAddressListReturnInfo>("AddressInfo")
        if (addressInfo != null) {
            findViewById<TopActionBar>(R.id.topBar).setTitle("修改地址")
            findViewById<TextView>(R.id.deleteTV).visibility = View.VISIBLE
            findViewById<TextView>(R.id.saveTV).visibility = View.VISIBLE
            findViewById<EditText>(R.id.nameEV).setText(addressInfo.name)
            findViewById<EditText>(R.id.phoneEV).setText(addressInfo.phone)
            // Only the region fields are copied, so name and address stay unset until a new region
            // is picked.
            cityInfo = GetPoiListReturnInfo(
                pname = addressInfo.province,
                cityname = addressInfo.city,
                adname = addressInfo.district
            )
            findViewById<EditText>(R.id.addressDetailEV).setText(addressInfo.detail_address)
            findViewById<EditText>(R.id.addressDoorEV).setText(addressInfo.door_no)
            findViewById<TextView>(R.id.addressTV).text = "${addressInfo.province} ${addressInfo.city} ${addressInfo.district}"
            // isdefault is an int flag: exactly 1 turns the switch on, and any other value leaves
            // it off.
            findViewById<Switch>(R.id.switchDefault).isChecked = addressInfo.isdefault == 1
        } else {
            findViewById<TopActionBar>(R.id.topBar).setTitle("添加地址")
            findViewById<TextView>(R.id.deleteTV).visibility = View.GONE
            findViewById<TextView>(R.id.saveTV).visibility = View.VISIBLE
        }
        findViewById<TopActionBar>(R.id.topBar).setOnLeftClickCallBack {
            finish()
        }
        findViewById<TextView>(R.id.addressTV).setOnClickListener {
            startActivityForResult(Intent(this, SearchCityActivity::class.java), CHOOSE_CITY)
        }
        findViewById<TextView>(R.id.saveTV).setOnClickListener {
            // The user id is read at click time and is passed on even if it is null.
            val user_id = PreferenceUtil.getUserInfo()?.user_id
            val name = findViewById<EditText>(R.id.nameEV).text?.toString()
            val phone = findViewById<EditText>(R.id.phoneEV).text?.toString()
            val addressDetail = findViewById<EditText>(R.id.addressDetailEV).text?.toString()
            val addressDoor = findViewById<EditText>(R.id.addressDoorEV).text?.toString()
            // The checks run in order and stop at the first failure, so if name and phone are both
            // empty, only the name message shows.
            if (name.isNullOrEmpty()) {
                toast("请填写您的姓名")
                return@setOnClickListener
            }
            if (phone.isNullOrEmpty()) {
                toast("请填写您的手机号")
                return@setOnClickListener
            }
            // Only the length is checked: any 11 characters pass, while 10 or 12 fail. Here phone
            // is already smart-cast to non-null by isNullOrEmpty.
            if (phone.length != 11) {
                toast("请填写正确的手机号")
                return@setOnClickListener
            }
            if (cityInfo == null) {
                toast("请选择您的地区")
                return@setOnClickListener
            }
            if (addressDetail.isNullOrEmpty()) {
                toast("请填写您的详细地址")
                return@setOnClickListener
            }
            if (addressDoor.isNullOrEmpty()) {
                toast("请填写您的门牌号")
                return@setOnClickListener
            }

            // The captured addressInfo decides between add and update. Both requests carry the
            // same fields, and the update also carries the stored id.
            if (addressInfo == null) {
                val param = AddAddressReq().apply {
                    this.user_id = user_id
                    this.name = name
                    this.phone = phone
                    this.detail_address = addressDetail
                    this.door_no = addressDoor
                    // The switch state is sent as 1 when on and 0 when off.
                    this.isdefault = if (findViewById<Switch>(R.id.switchDefault).isChecked) 1 else 0
                    this.province = cityInfo?.pname
                    this.city = cityInfo?.cityname
                    this.district = cityInfo?.adname
                }
                UserService.get.addAddress(param).bindThreadAndLifeCycle(this@AddAddressActivity).subscribe(Consumer {
                    if (it.isSuccess()) {
                        toast("添加成功")
                        finish()
                    } else {
                        toast(it.errMsg)
                    }
                }, Consumer {
                    // A failed request is printed and told; the screen stays open.
                    it.printStackTrace()
                    toast("添加失败")
                })
            } else {
                val param = UpdateAddressReq().apply {
                    this.id = addressInfo.id
                    this.user_id = user_id
                    this.name = name
                    this.phone = phone
                    this.detail_address = addressDetail
                    this.door_no = addressDoor
                    this.isdefault = if (findViewById<Switch>(R.id.switchDefault).isChecked) 1 else 0
                    this.province = cityInfo?.pname
                    this.city = cityInfo?.cityname
                    this.district = cityInfo?.adname
                }
                // Same handling as the add call: success toasts and finishes, and a server-side
                // failure shows errMsg and keeps the form open.
                UserService.get.updateAddress(param).bindThreadAndLifeCycle(this@AddAddressActivity).subscribe(Consumer {
                    if (it.isSuccess()) {
                        toast("修改成功")
                        finish()
                    } else {
                        toast(it.errMsg)
                    }
                }, Consumer {
                    it.printStackTrace()
                    toast("修改失败")
                })
            }
        }
        findViewById<TextView>(R.id.deleteTV).setOnClickListener {
            // In add mode addressInfo is null, so the click does nothing. The id is converted with
            // toInt() before it goes into the request.
            addressInfo?.id?.toInt()?.let { id ->
                val dialog = ConfirmDialog(this@AddAddressActivity, "确定要删除该地址么？")
                dialog.setOnItemClickCallBack {
                    // The delete request takes a list, which here holds only this one id.
                    val param = DeleteAddressListReq(arrayListOf(id))
                    UserService.get.deleteAddressList(param)
                        .bindThreadAndLifeCycle(this@AddAddressActivity).subscribe(Consumer {
                            if (it.isSuccess()) {
                                toast("删除成功")
                                finish()
                            } else {
                                toast(it.errMsg)
                            }
                        }, Consumer {
                            it.printStackTrace()
                            toast("删除失败")
                        })

                }
                // The request is sent only from the dialog's confirm callback, not when the dialog
                // is shown.
                dialog.show(this@AddAddressActivity)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result code other than RESULT_OK is ignored, so the previous region stays.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                CHOOSE_CITY -> {
                    // A RESULT_OK without the extra sets cityInfo to null, so saving then asks for
                    // a region again.
                    cityInfo = data?.getParcelableExtra<GetPoiListReturnInfo>("CityInfo")
                    if (cityInfo != null) {
                        findViewById<TextView>(R.id.addressTV).text = "${cityInfo?.pname} ${cityInfo?.cityname} ${cityInfo?.adname}"
                        // Picking a region also overwrites the detail address with the place's
                        // name followed by its address, replacing whatever was typed.
                        findViewById<EditText>(R.id.addressDetailEV).setText("${cityInfo?.name}${cityInfo?.address}")
                    }
                }
            }
        }
    }
}
