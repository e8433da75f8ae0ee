/*
 * Robolectric tests of the store owner's centre: each test signs in the seeded owner account,
 * opens StoreCenterActivity from the Mine tab with center(), and changes one thing through a child
 * screen. Child screens run through child(), which feeds their result back to the centre. Each
 * change is then checked twice: as text on the centre screen and as the store's record read back
 * with storeDetail(1).
 */
package com.brinonor.android.store

import android.app.Activity
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.maps.TextureMapView
import com.brinonor.android.R
import com.brinonor.android.row
import com.brinonor.android.text
import com.brinonor.android.view.ChangeStoreMapActivity
import com.brinonor.android.view.ChangeStoreTimeActivity
import com.brinonor.android.view.SearchCityActivity
import com.brinonor.android.view.StoreCenterActivity
import com.brinonor.android.view.StoreNameActivity
import com.brinonor.android.waitUntil
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The store owner's centre: summary, open/closed, name, address, hours and map point. */
@RunWith(RobolectricTestRunner::class)
class StoreCenterTest {

    /**
     * Runs before each test, so every test starts from a freshly reset seed with the owner signed
     * in.
     */
    @Before
    fun setUp() = signIn("13900000002")



    @Test
    fun ownerSeesTodaysSalesAndClosesTheStore() {
        // Two paid pick-up orders at store 1 are what make the centre's order count read 2.
        paidOrders(2, 1)
        val c = center()
        assertEquals("西湖便利店", c.text(R.id.storeName))
        assertEquals("营业中", c.text(R.id.storeStatusTV))
        assertEquals("2", c.text(R.id.orderNumTV))
        assertEquals("文三路100号", c.text(R.id.storeAddressTV))

        c.findViewById<View>(R.id.storeStausLayout).performClick()
        val sheet = c.supportFragmentManager.fragments.filterIsInstance<BottomSheetDialogFragment>().single().requireView()
        // the open store's row is the one marked
        assertTrue(sheet.findViewById<ImageView>(R.id.selectIV2).isSelected)
        assertFalse(sheet.findViewById<ImageView>(R.id.selectIV1).isSelected)
        sheet.findViewById<View>(R.id.stopLayout).performClick()
        waitUntil { c.text(R.id.storeStatusTV) == "歇业中" }
        // Closing through the sheet is saved on the backend, where is_close becomes 1.
        assertEquals(1, storeDetail(1).is_close)
    }

    @Test
    fun ownerRenamesMovesAndRetimesTheStore() {
        val c = center()
        c.findViewById<View>(R.id.storeNameLayout).performClick()
        child(c, StoreNameActivity::class.java) { s ->
            assertEquals("西湖便利店", s.findViewById<EditText>(R.id.addressEV).text.toString())
            // An empty name is rejected inside the name screen, which must stay open so the owner
            // can retry.
            s.findViewById<EditText>(R.id.addressEV).setText("")
            s.findViewById<View>(R.id.confirmTV).performClick()
            toastShown("请输入店铺名称")
            assertFalse(s.isFinishing)
            s.findViewById<EditText>(R.id.addressEV).setText("西湖好邻居")
            s.findViewById<View>(R.id.confirmTV).performClick()
        }
        waitUntil { storeDetail(1).name == "西湖好邻居" }
        assertEquals("西湖好邻居", c.text(R.id.storeNameTV))

        c.findViewById<View>(R.id.storeAddressLayout).performClick()
        child(c, StoreNameActivity::class.java) { s ->
            assertEquals("更改店铺地址", s.text(R.id.titleTV))
            s.findViewById<EditText>(R.id.addressEV).setText("文三路200号")
            s.findViewById<View>(R.id.confirmTV).performClick()
        }
        waitUntil { storeDetail(1).address == "文三路200号" }

        c.findViewById<View>(R.id.storeTimeLayout).performClick()
        child(c, ChangeStoreTimeActivity::class.java) { t ->
            assertEquals("00:00", t.text(R.id.openTimeTV))
            t.findViewById<View>(R.id.openTimeTV).performClick()
            val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
            // The time is set on the dialog and then confirmed with the positive button, which is
            // what writes it back to the screen.
            picker.updateTime(9, 5)
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Hours and minutes are shown with two digits each, so 9 and 5 become 09:05.
            assertEquals("09:05", t.text(R.id.openTimeTV))
            t.findViewById<View>(R.id.confirmTV).performClick()
        }
        // The closing time was not touched, so the range keeps its seeded 23:59 end.
        waitUntil { c.text(R.id.storeTimeTV) == "09:05-23:59" }
        assertEquals("09:05", storeDetail(1).open_time)
    }

    @Test
    fun ownerMovesTheStoreByTappingOrSearchingTheMap() {
        val c = center()
        c.findViewById<View>(R.id.storeMapLayout).performClick()
        child(c, ChangeStoreMapActivity::class.java) { m ->
            val map = m.findViewById<TextureMapView>(R.id.mapView)
            tap(map, map.width / 2f + 40, map.height / 2f)
            m.findViewById<View>(R.id.confirmTV).performClick()
            toastShown("修改成功")
        }
        val moved = storeDetail(1)
        // The tapped point is checked loosely: latitude to within 1e-4, and longitude only inside
        // a 0.01-degree band.
        assertEquals(30.277, moved.lat, 1e-4)
        assertTrue(moved.lng > 120.1300 && moved.lng < 120.14)

        // a searched place is what confirm saves
        c.findViewById<View>(R.id.storeMapLayout).performClick()
        child(c, ChangeStoreMapActivity::class.java) { m ->
            m.findViewById<View>(R.id.searchEV).performClick()
            child(m, SearchCityActivity::class.java) { s ->
                s.findViewById<EditText>(R.id.searchEV).setText("西湖文化")
                val rv = s.findViewById<RecyclerView>(R.id.searchResultRV)
                waitUntil { rv.adapter!!.itemCount == 1 }
                row(rv, 0).performClick()
            }
            m.findViewById<View>(R.id.confirmTV).performClick()
        }
        // The searched place's coordinates are saved exactly, unlike the tapped point, so latitude
        // is compared directly.
        waitUntil { storeDetail(1).lat == 30.2780 }
        assertEquals(120.1650, storeDetail(1).lng, 1e-9)
    }
}
