/*
 * Drives ChooseStoreActivity opened from the home tab. It covers location-sorted stores, keyword
 * search, a store's detail page, another city's stores, and paging, plus the agent's own store
 * list. pickerFromHome prepares home with a given current store and opens the picker for a result.
 * Each list fills only after locate delivers a fix to the picker's client, and a picked row is
 * returned to home with giveBack, which updates PreferenceUtil.store and the home labels.
 */
package com.brinonor.android.home

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brinonor.android.R
import com.brinonor.android.StoreDetailActivity
import com.brinonor.android.bean.GetNearbyStoreListReturnInfo
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.pullUp
import com.brinonor.android.rows
import com.brinonor.android.shownTexts
import com.brinonor.android.text
import com.brinonor.android.toastText
import com.brinonor.android.view.AddStoreActivity
import com.brinonor.android.view.AgentActivity
import com.brinonor.android.view.ChooseCityActivity
import com.brinonor.android.view.ChooseStoreActivity
import com.brinonor.android.view.MainActivity
import com.brinonor.android.view.ModifyStoreActivity
import com.brinonor.android.view.StoreListActivity
import com.brinonor.android.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Picking the current store near the user, by name or in another city; a store's page; an agent's stores. */
@RunWith(RobolectricTestRunner::class)
class StoreChoiceTest {


    /** Home with [store] as the current store, and the store picker opened from it. */
    private fun pickerFromHome(store: GetNearbyStoreListReturnInfo): Triple<MainActivity, View, ChooseStoreActivity> {
        homeSetUp()
        PreferenceUtil.isAgree = true
        PreferenceUtil.store = store
        val (main, home) = home()
        assertEquals(store.name, home.requireView().findViewById<TextView>(R.id.addressTV).text.toString())
        // chooseTypeLayout starts the picker for a result, so giveBack can later hand the pick to
        // main.
        val picker = open(main, home.requireView().findViewById(R.id.chooseTypeLayout), ChooseStoreActivity::class.java, forResult = true)
        return Triple(main, home.requireView(), picker)
    }

    private fun search(picker: Activity, keywords: String) {
        val box = picker.findViewById<EditText>(R.id.searchEV)
        box.setText(keywords)
        // The search runs on the Enter key, so both the key-down and key-up events are sent after
        // the text is set.
        box.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        box.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
    }

    /** Picks the only store listed and hands it to the home tab. */
    private fun pickOnly(main: MainActivity, picker: Activity, name: String) {
        // The list must hold exactly this one store before it is picked.
        assertEquals(listOf(name), rowNames(storeList(picker)))
        rows(storeList(picker))[0].performClick()
        giveBack(main, picker)
    }

    @Test
    fun searchANearbyStoreSeeItsPageAndSwitchToIt() {
        val (main, home, picker) = pickerFromHome(GetNearbyStoreListReturnInfo(store_id = 2, name = "武林便利店", address = "体育场路50号"))
        locate(picker.mLocationClient!!, "杭州市", 30.2745, 120.16)
        waitUntil { rowNames(storeList(picker)) == listOf("武林便利店", "西湖便利店") }
        // The keyword matches the street in the second store's address, so only that store
        // remains.
        search(picker, "文三路")
        waitUntil { rowNames(storeList(picker)) == listOf("西湖便利店") }

        // The detail page is opened without a result, and the picker stays open to pick from
        // afterwards.
        val page = open(picker, rows(storeList(picker))[0].findViewById(R.id.seeDetailTV), StoreDetailActivity::class.java)
        waitUntil { page.text(R.id.nameTV) == "西湖便利店" }
        assertEquals(listOf("00:00-23:59", "文三路100号", "营业中"), listOf(R.id.timeTV, R.id.addressTV, R.id.storeStatus).map { page.text(it) })

        pickOnly(main, picker, "西湖便利店")
        assertEquals("西湖便利店", home.findViewById<TextView>(R.id.addressTV).text.toString())
        assertEquals("文三路100号", home.findViewById<TextView>(R.id.addressDetailTV).text.toString())
        // The current store changes from 2 to 1.
        assertEquals(1, PreferenceUtil.store?.store_id)
    }

    @Test
    fun storesOfAnotherCityAfterALocation() {
        val (main, home, picker) = pickerFromHome(GetNearbyStoreListReturnInfo(store_id = 1, name = "西湖便利店", address = "文三路100号"))
        // Searching before any fix shows the location toast and leaves the list empty.
        search(picker, "")
        assertEquals("获取不到当前定位数据，请确认权限后再尝试", toastText())
        assertEquals(0, storeList(picker).adapter!!.itemCount)
        locate(picker.mLocationClient!!, "杭州市", 30.277, 120.13)
        waitUntil { rowNames(storeList(picker)) == listOf("西湖便利店", "武林便利店") }

        val cities = open(picker, picker.findViewById(R.id.selectCityLayout), ChooseCityActivity::class.java, forResult = true)
        // The first child of cityRV is the list of cities.
        val list = cities.findViewById<ViewGroup>(R.id.cityRV).getChildAt(0) as RecyclerView
        waitUntil { rows(list).any { shownTexts(it) == listOf("上海市") } }
        // Under the S header the cities follow in this order.
        assertEquals(listOf("S", "上海市", "深圳市"), rows(list).map { shownTexts(it).single() }.dropWhile { it != "S" }.take(3))
        rows(list).first { shownTexts(it) == listOf("上海市") }.performClick()
        giveBack(picker, cities)
        assertEquals("上海市", picker.text(R.id.cityName))
        // The only store in the chosen city is store 3.
        waitUntil { rowNames(storeList(picker)) == listOf("人民广场店") }

        pickOnly(main, picker, "人民广场店")
        assertEquals("人民广场店", home.findViewById<TextView>(R.id.addressTV).text.toString())
        assertEquals(3, PreferenceUtil.store?.store_id)
    }

    @Test
    fun pullingUpLoadsTheNextPageOfStores() {
        val (_, _, picker) = pickerFromHome(GetNearbyStoreListReturnInfo(store_id = 1, name = "西湖便利店", address = "文三路100号"))
        val stores = backendData<MutableList<MutableMap<String, Any?>>>("stores")
        // Adds 22 copies of the second store, with ids 101 to 122 and spread latitudes, in new
        // maps of the same class as the backend's rows. That puts 24 stores in the city.
        for (i in 1..22) stores.add(stores[0].javaClass.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
            .apply { putAll(stores[1]); put("store_id", 100 + i); put("name", "分店$i"); put("lat", 30.2 + i * 0.001) })
        locate(picker.mLocationClient!!, "杭州市", 30.277, 120.13)
        // The first page shows 20 of the 24 stores.
        waitUntil { storeList(picker).adapter!!.itemCount == 20 }
        pullUp(picker.findViewById(R.id.freshLayout))
        waitUntil { storeList(picker).adapter!!.itemCount >= 24 }
        // Pulling up loads the remaining 4. 24 distinct ids and 24 rows mean no store was added
        // twice.
        assertEquals(24, picker.adapter.data!!.map { it.store_id }.distinct().size)
        assertEquals(24, storeList(picker).adapter!!.itemCount)
    }

    @Test
    fun agentListsTheStoresAndOpensOneToEdit() {
        homeSetUp("13900000001")
        // Position 4 opens the main screen on the tab holding agentLayout. 13900000001 is agent 1.
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("Position", 4)).setup().get()
        val agent = open(main, main.findViewById(R.id.agentLayout), AgentActivity::class.java)
        waitUntil { agent.text(R.id.agentName).isNotEmpty() }
        val stores = open(agent, agent.findViewById(R.id.storeLayout), StoreListActivity::class.java)
        val list = stores.findViewById<RecyclerView>(R.id.storeRV)
        // The agent sees all three stores, so the empty-list message stays hidden.
        waitUntil { rowNames(list) == listOf("西湖便利店", "武林便利店", "人民广场店") }
        assertEquals(View.GONE, stores.findViewById<View>(R.id.noDataTV).visibility)

        rows(list)[2].performClick()
        val edit = shadowOf(stores).nextStartedActivity
        assertEquals(ModifyStoreActivity::class.java.name, edit.component?.className)
        // The third row is store 3, and its id is passed for editing.
        assertEquals(3, edit.getIntExtra("StoreId", -1))
        stores.findViewById<View>(R.id.addStoreTV).performClick()
        val add = shadowOf(stores).nextStartedActivity
        assertEquals(AddStoreActivity::class.java.name, add.component?.className)
        // Adding a store passes the agent's id.
        assertEquals(1, add.getIntExtra("AgentId", -1))
    }
}
