/*
 * Drives the address book screens against the test backend and checks both the screens and the
 * stored list after each step. A new address passes the form's checks in order (name, then phone,
 * then region) before it is saved. It is then edited, loses the default to a second address and is
 * finally deleted. The list screen is paused and resumed to reload stored changes. Each form is
 * built from the intent the previous screen started, so a tap must come before the matching
 * buildActivity.
 */
package com.brinonor.android.shop

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brinonor.android.R
import com.brinonor.android.bean.GetPoiListReturnInfo
import com.brinonor.android.network.UserService
import com.brinonor.android.rows
import com.brinonor.android.shownTexts
import com.brinonor.android.toastText
import com.brinonor.android.view.AddAddressActivity
import com.brinonor.android.view.AddressListActivity
import com.brinonor.android.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The address book: add (with its checks), edit, default and delete. */
@RunWith(RobolectricTestRunner::class)
class AddressTest {

    /**
     * Reads the stored addresses from the backend as name/detail/door/default strings, in the
     * order the server returns them. Assertions therefore check what was saved, not what a screen
     * shows.
     */
    private fun saved() = UserService.get.getAddressList(uid).blockingFirst().data.list.map { "${it.name}/${it.detail_address}/${it.door_no}/${it.isdefault}" }

    private fun fill(form: Activity, name: String, phone: String, door: String) {
        form.findViewById<EditText>(R.id.nameEV).setText(name)
        form.findViewById<EditText>(R.id.phoneEV).setText(phone)
        form.findViewById<EditText>(R.id.addressDoorEV).setText(door)
    }

    /**
     * Waits for the given toast. Toasts are not reset here, so consecutive saves must expect
     * different texts, or the wait would pass at once on the previous one.
     */
    private fun save(form: Activity, toast: String) {
        form.findViewById<View>(R.id.saveTV).performClick()
        waitUntil { toastText() == toast }
    }

    @Test
    fun addEditMakeDefaultAndDeleteAddresses() {
        shopSetUp("13900000001")
        val book = Robolectric.buildActivity(AddressListActivity::class.java).setup()
        val list = book.get().findViewById<RecyclerView>(R.id.addressRV)
        waitUntil { book.get().findViewById<View>(R.id.noDataTV).visibility == View.VISIBLE }

        book.get().findViewById<View>(R.id.addAddressTV).performClick()
        val form = Robolectric.buildActivity(AddAddressActivity::class.java, shadowOf(book.get()).nextStartedActivity).setup().get()
        // Each save is refused until the next field is valid: first the name is empty, then the
        // phone has only 7 digits, then no region has been picked.
        save(form, "请填写您的姓名")
        fill(form, "张三", "1380000", "3幢")
        save(form, "请填写正确的手机号")
        fill(form, "张三", "13800000000", "3幢")
        save(form, "请选择您的地区")
        form.findViewById<View>(R.id.addressTV).performClick()
        // Feeds the region picker's result straight back. The form joins the POI's name and
        // address into the stored detail, so detail_address becomes 西湖文化广场中山北路.
        shadowOf(form).receiveResult(shadowOf(form).nextStartedActivity, Activity.RESULT_OK, Intent().putExtra("CityInfo",
            GetPoiListReturnInfo(name = "西湖文化广场", address = "中山北路", pname = "浙江省", cityname = "杭州市", adname = "下城区")))
        assertEquals("浙江省 杭州市 下城区", form.findViewById<TextView>(R.id.addressTV).text.toString())
        save(form, "添加成功")
        // The first address is stored as default (1) even though its switch was never touched.
        assertEquals(listOf("张三/西湖文化广场中山北路/3幢/1"), saved())

        // Pausing and resuming reloads the list from the backend. The row joins province, city,
        // district, detail and door with no separators.
        book.pause().resume()
        waitUntil { rows(list).size == 1 }
        assertEquals("浙江省杭州市下城区西湖文化广场中山北路3幢", rows(list)[0].findViewById<TextView>(R.id.addressTV).text.toString())
        rows(list)[0].findViewById<View>(R.id.editIV).performClick()
        val edit = Robolectric.buildActivity(AddAddressActivity::class.java, shadowOf(book.get()).nextStartedActivity).setup().get()
        assertEquals("13800000000", edit.findViewById<EditText>(R.id.phoneEV).text.toString())
        edit.findViewById<EditText>(R.id.nameEV).setText("李四")
        save(edit, "修改成功")
        assertEquals(listOf("李四/西湖文化广场中山北路/3幢/1"), saved())

        // a second address made the default takes it over
        val second = Robolectric.buildActivity(AddAddressActivity::class.java).setup().get()
        fill(second, "王五", "13900000009", "5号")
        second.findViewById<View>(R.id.addressTV).performClick()
        shadowOf(second).receiveResult(shadowOf(second).nextStartedActivity, Activity.RESULT_OK, Intent().putExtra("CityInfo",
            GetPoiListReturnInfo(name = "文三路", address = "1号", pname = "浙江省", cityname = "杭州市", adname = "西湖区")))
        second.findViewById<Switch>(R.id.switchDefault).isChecked = true
        save(second, "添加成功")
        // Saving the new default clears the old one's flag to 0, and the server then lists the
        // default first.
        assertEquals(listOf("王五/文三路1号/5号/1", "李四/西湖文化广场中山北路/3幢/0"), saved())

        book.pause().resume()
        waitUntil { rows(list).size == 2 }
        // This list was opened without a pick request, so tapping a row opens the same form for
        // editing, which is where delete lives.
        rows(list).first { shownTexts(it).contains("李四") }.performClick()
        val del = Robolectric.buildActivity(AddAddressActivity::class.java, shadowOf(book.get()).nextStartedActivity).setup().get()
        del.findViewById<View>(R.id.deleteTV).performClick()
        confirmDialog()
        waitUntil { toastText() == "删除成功" }
        assertEquals(listOf("王五/文三路1号/5号/1"), saved())
    }
}
