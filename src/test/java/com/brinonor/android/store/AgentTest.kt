/*
 * Robolectric tests that drive the agent screens end to end against the test backend, starting
 * from the Mine tab and going through the agent centre to the apply form, the store list, the add
 * and modify screens and the balance history. Each test calls signIn, which resets the backend
 * seed before the phone logs in, so no test sees rows another test made. Screens are built one at
 * a time: open clicks an entry and builds the activity its parent started, and child runs a
 * for-result screen and hands its result back, so each call must follow the click that starts that
 * screen. Assertions check both the text on screen and the backend's state, read back through
 * OrderService and storeDetail.
 */
package com.brinonor.android.store

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.maps.TextureMapView
import com.amap.api.maps.model.LatLng
import com.brinonor.android.R
import com.brinonor.android.clearPickerGuard
import com.brinonor.android.home.locate
import com.brinonor.android.network.OrderService
import com.brinonor.android.pullUp
import com.brinonor.android.row
import com.brinonor.android.view.AddStoreActivity
import com.brinonor.android.view.AgentActivity
import com.brinonor.android.view.BalanceListActivity
import com.brinonor.android.view.ChangeStoreMapActivity
import com.brinonor.android.view.ChangeStoreTimeActivity
import com.brinonor.android.view.ModifyStoreActivity
import com.brinonor.android.view.StoreAccountActivity
import com.brinonor.android.view.StoreListActivity
import com.brinonor.android.view.StoreNameActivity
import com.brinonor.android.view.TobeAgentActivity
import com.brinonor.android.waitUntil
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL
import javax.imageio.ImageIO

/** Applying to be an agent, the agent centre, its stores and its balance history. */
@RunWith(RobolectricTestRunner::class)
class AgentTest {

    /**
     * Returns the agent centre only after its name has loaded, so callers read backend data rather
     * than an empty layout.
     */
    private fun agent(): AgentActivity {
        val main = mine()
        val a = open(main, main.findViewById(R.id.agentLayout), AgentActivity::class.java)
        waitUntil { a.findViewById<TextView>(R.id.agentName).text.isNotEmpty() }
        return a
    }

    /**
     * Waits until the store adapter holds exactly three rows before returning, so row indexes and
     * the later added store are counted from a loaded list.
     */
    private fun stores(): StoreListActivity {
        val a = agent()
        val list = open(a, a.findViewById(R.id.storeLayout), StoreListActivity::class.java)
        waitUntil { list.findViewById<RecyclerView>(R.id.storeRV).adapter!!.itemCount == 3 }
        return list
    }

    @Test
    fun userAppliesToBecomeAnAgent() {
        signIn("13900000003")
        val main = mine()
        val t = open(main, main.findViewById(R.id.toBeAgentLayout), TobeAgentActivity::class.java)
        // The form stays hidden until the apply button is pressed; the visibility check confirms
        // that the click reveals it.
        t.findViewById<View>(R.id.toBeAgent).performClick()
        assertEquals(View.VISIBLE, t.findViewById<View>(R.id.inputLayout).visibility)
        val (name, phone, city) = listOf(R.id.nameEV, R.id.phoneEV, R.id.cityEV).map { t.findViewById<EditText>(it) }
        // With every field empty, the first check to fail is the name check.
        t.findViewById<View>(R.id.confirmTV).performClick()
        toastShown("请输入姓名")
        // A 7-digit phone number fails the length check first. Name and city are filled here so
        // that only the phone can cause the failure.
        name.setText("张三"); city.setText("浙江杭州"); phone.setText("1390000")
        t.findViewById<View>(R.id.confirmTV).performClick()
        toastShown("请输入正确的手机号")
        // Eleven characters pass the length check, but the letter fails the separate format check,
        // so the two phone checks give different toasts.
        phone.setText("1390000000a")
        t.findViewById<View>(R.id.confirmTV).performClick()
        toastShown("手机号格式不正确")
        phone.setText("13900000009")
        t.findViewById<View>(R.id.confirmTV).performClick()
        // The success dialog is only added after the backend replies, so the test waits for the
        // tag instead of reading it at once.
        waitUntil { t.supportFragmentManager.findFragmentByTag("ApplySuccess") != null }
        (t.supportFragmentManager.findFragmentByTag("ApplySuccess") as DialogFragment).requireView()
            .findViewById<View>(R.id.confirmTV).performClick()
        // Confirming the success dialog closes the whole apply screen.
        assertTrue(t.isFinishing)

        // a rotation with the dialog up rebuilds the screen and the dialog
        val again = Robolectric.buildActivity(TobeAgentActivity::class.java).setup()
        listOf(R.id.nameEV to "李四", R.id.phoneEV to "13900000008", R.id.cityEV to "浙江杭州")
            .forEach { (id, text) -> again.get().findViewById<EditText>(id).setText(text) }
        again.get().findViewById<View>(R.id.confirmTV).performClick()
        waitUntil { again.get().supportFragmentManager.findFragmentByTag("ApplySuccess") != null }
        // recreate rebuilds the activity, and the fragment manager must restore a DialogFragment
        // under the same tag.
        assertTrue(again.recreate().get().supportFragmentManager.findFragmentByTag("ApplySuccess") is DialogFragment)
    }

    @Test
    fun agentAddsAStoreFromTheAgentCentre() {
        signIn("13900000001")
        val list = stores()
        val add = open(list, list.findViewById(R.id.addStoreTV), AddStoreActivity::class.java)
        // a picture whose upload fails leaves the store without one
        add.findViewById<View>(R.id.storeAvatarLayout).performClick()
        // With gone set, the picked file is deleted before the upload reads it, so the upload
        // fails and the request keeps no image.
        pickPicture(add, gone = true)
        toastShown("图片上传失败")
        // Confirm checks the image before any other field, so the missing picture is reported even
        // though nothing else is set.
        add.findViewById<View>(R.id.confirmTV).performClick()
        toastShown("请设置门店图片")

        clearPickerGuard()
        add.findViewById<View>(R.id.storeAvatarLayout).performClick()
        pickPicture(add)
        // The request's image is only set once the upload returns, so the wait has to pass before
        // the next field is filled.
        waitUntil { add.addStoreReq.image != null }
        add.findViewById<View>(R.id.storeNameLayout).performClick()
        // The name is entered in StoreNameActivity, whose input field is addressEV, the same field
        // the address step uses.
        child(add, StoreNameActivity::class.java) {
            it.findViewById<EditText>(R.id.addressEV).setText("龙井便利店")
            it.findViewById<View>(R.id.confirmTV).performClick()
        }
        // With the image and name set, confirm now stops at the missing map point.
        add.findViewById<View>(R.id.confirmTV).performClick()
        toastShown("请设置门店地图位置")

        add.findViewById<View>(R.id.storeMapLayout).performClick()
        // the device's fix centres the map, a tap places the point (later fixes leave it) and AMap names its district
        lateinit var tapped: LatLng
        child(add, ChangeStoreMapActivity::class.java) { m ->
            assertTrue(m.intent.getBooleanExtra("IsAdd", false))
            locate(m.mLocationClient!!, "杭州市", 30.25, 120.12)
            val map = m.findViewById<TextureMapView>(R.id.mapView)
            tap(map, map.width / 2f - 40, map.height / 2f)
            // The marker's position after the tap is kept, so the saved store and the reopened map
            // can both be compared with it exactly.
            tapped = m.marker!!.position
            locate(m.mLocationClient!!, "杭州市", 30.25, 120.12)
            m.findViewById<View>(R.id.confirmTV).performClick()
        }
        add.findViewById<View>(R.id.storeMapLayout).performClick()
        // Reopening the map passes the saved point back as the Lat extra. That screen is only
        // inspected, not run.
        assertEquals(tapped.latitude, shadowOf(add).nextStartedActivityForResult.intent.getDoubleExtra("Lat", 0.0), 1e-9)

        add.findViewById<View>(R.id.storeAddressLayout).performClick()
        child(add, StoreNameActivity::class.java) {
            it.findViewById<EditText>(R.id.addressEV).setText("龙井路1号")
            it.findViewById<View>(R.id.confirmTV).performClick()
        }
        add.findViewById<View>(R.id.storeTimeLayout).performClick()
        // Confirming the hours screen unchanged keeps its 09:00 to 21:00 default for a new store.
        child(add, ChangeStoreTimeActivity::class.java) { it.findViewById<View>(R.id.confirmTV).performClick() }
        assertEquals("09:00-21:00", add.findViewById<TextView>(R.id.storeTimeTV).text.toString())

        add.findViewById<View>(R.id.storeStausLayout).performClick()
        // single() also asserts that exactly one bottom sheet is showing.
        add.supportFragmentManager.fragments.filterIsInstance<BottomSheetDialogFragment>().single().requireView()
            .findViewById<View>(R.id.stopLayout).performClick()
        assertEquals("歇业中", add.findViewById<TextView>(R.id.storeStatusTV).text.toString())

        add.findViewById<View>(R.id.storeLoginLayout).performClick()
        child(add, StoreAccountActivity::class.java) {
            // 1391111 has 7 digits, so the account screen rejects it locally and stays open for
            // the next entry.
            it.findViewById<EditText>(R.id.addressEV).setText("1391111")
            it.findViewById<View>(R.id.confirmTV).performClick()
            toastShown("请输入正确的账号")
            it.findViewById<EditText>(R.id.addressEV).setText("13911112222")
            it.findViewById<View>(R.id.confirmTV).performClick()
        }
        add.findViewById<View>(R.id.confirmTV).performClick()
        // 13911112222 passes the local check, but the backend rejects it because no user has that
        // account.
        toastShown("店铺账号未注册")

        add.findViewById<View>(R.id.storeLoginLayout).performClick()
        child(add, StoreAccountActivity::class.java) {
            // 13900000003 is the seeded customer account, so the backend accepts it as the store
            // login.
            it.findViewById<EditText>(R.id.addressEV).setText("13900000003")
            it.findViewById<View>(R.id.confirmTV).performClick()
        }
        add.findViewById<View>(R.id.confirmTV).performClick()
        toastShown("添加成功")
        assertTrue(add.isFinishing)
        // single with the name check asserts that exactly one store with the new name exists in
        // agent 1's list.
        val added = OrderService.get.getAgentStoreList(1, 0).blockingFirst().data.single { it.name == "龙井便利店" }
        val st = storeDetail(added.store_id)
        assertEquals(listOf("龙井路1号", "浙江省", "杭州市", "西湖区", "09:00", "21:00"),
            listOf(st.address, st.province, st.city, st.district, st.open_time, st.close_time))
        assertEquals(1, st.is_close)
        assertEquals(listOf(tapped.latitude, tapped.longitude), listOf(st.lat, st.lng))
        // Width 8 matches the 8×8 PNG that pickPicture writes, which shows that the second
        // upload's file is what the store serves.
        assertEquals(8, ImageIO.read(URL(st.image_url)).width)
    }

    @Test
    fun agentChangesAStoresPictureAndStatus() {
        signIn("13900000001")
        val list = stores()
        // Row 1 of the list is the store with id 2, which the later storeDetail(2) calls read.
        row(list.findViewById(R.id.storeRV), 1).performClick()
        val m = Robolectric.buildActivity(ModifyStoreActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        waitUntil { m.findViewById<TextView>(R.id.storeNameTV).text.toString() == "武林便利店" }

        // The old URL is recorded because the modify screen saves a new picture straight away,
        // with no confirm step; the test can only detect the save when the URL changes.
        val before = storeDetail(2).image_url
        m.findViewById<View>(R.id.storeAvatarLayout).performClick()
        pickPicture(m)
        waitUntil { storeDetail(2).image_url != before }
        assertEquals(8, ImageIO.read(URL(storeDetail(2).image_url)).width)

        m.findViewById<View>(R.id.storeStausLayout).performClick()
        val sheet = m.supportFragmentManager.fragments.filterIsInstance<BottomSheetDialogFragment>().single().requireView()
        // The sheet marks the row for the store's current open status before any choice is made.
        assertTrue(sheet.findViewById<ImageView>(R.id.selectIV2).isSelected)
        sheet.findViewById<View>(R.id.stopLayout).performClick()
        waitUntil { m.findViewById<TextView>(R.id.storeStatusTV).text.toString() == "歇业中" }
        assertEquals(1, storeDetail(2).is_close)
    }

    @Test
    fun aFailedRefreshOfStoresOrBalanceEnds() {
        signIn("13900000001")
        val a = agent()
        // Both screens are opened from the same agent centre before the backend goes down.
        val list = open(a, a.findViewById(R.id.storeLayout), StoreListActivity::class.java)
        val balance = open(a, a.findViewById(R.id.balanceLayout), BalanceListActivity::class.java)
        // The store list must finish its first load before going offline, so the pull is a refresh
        // and not a first load.
        waitUntil { list.findViewById<RecyclerView>(R.id.storeRV).adapter!!.itemCount == 3 }
        refreshOffline(list.findViewById(R.id.freshLayout), balance.findViewById(R.id.freshLayout))
    }

    @Test
    fun balanceHistoryPagesOnAndKeepsItsRowsOnReturn() {
        signIn("13900000001")
        // 21 checked pick-ups each pay a commission, giving 21 balance rows, one more than the
        // first page of 20.
        completedPickUps(21)
        val a = agent()
        assertEquals("21", a.findViewById<TextView>(R.id.orderNumTV).text.toString())
        val summary = OrderService.get.getAgentTodaySummary(1).blockingFirst().data
        assertEquals(summary.agent_info.balance.toString(), a.findViewById<TextView>(R.id.balanceTV).text.toString())

        // The controller is kept so the lifecycle can be driven through a return to the screen
        // later.
        val controller = Robolectric.buildActivity(BalanceListActivity::class.java,
            a.findViewById<View>(R.id.balanceLayout).let { it.performClick(); shadowOf(a).nextStartedActivity }).setup()
        val b = controller.get()
        val rv = b.findViewById<RecyclerView>(R.id.pointRV)
        waitUntil { rv.adapter!!.itemCount == 20 }
        assertEquals("余额明细", b.findViewById<View>(R.id.topBar).findViewById<TextView>(R.id.titleTV).text.toString())
        pullUp(b.findViewById(R.id.freshLayout))
        // Pulling up loads the second page, which holds the single remaining row: 20 + 1 = 21.
        waitUntil { rv.adapter!!.itemCount == 21 }

        // back from another screen: the list reloads without repeating a page
        controller.pause().stop().restart().start().resume()
        waitUntil { rv.adapter!!.itemCount != 21 }
        // Twenty distinct descriptions across 20 rows means no row appears twice after the reload.
        assertEquals(20, (0 until rv.adapter!!.itemCount).map { row(rv, it).findViewById<TextView>(R.id.descriptionTV).text.toString() }.toSet().size)
        assertEquals(20, rv.adapter!!.itemCount)
    }
}
