/*
 * Runs a place search from the add-address form, where the search screen takes its city from a
 * location fix and a city chosen on ChooseCityActivity replaces it. Screens are chained with open
 * and returned with giveBack in reverse order. Each fix is delivered by locate to the listeners of
 * the screen's own client, so the screen must be built first.
 */
package com.brinonor.android.home

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brinonor.android.R
import com.brinonor.android.rows
import com.brinonor.android.text
import com.brinonor.android.view.AddAddressActivity
import com.brinonor.android.view.ChooseCityActivity
import com.brinonor.android.view.SearchCityActivity
import com.brinonor.android.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Searching a place in the located city or in a chosen one, for an address. */
@RunWith(RobolectricTestRunner::class)
class CityTest {


    @Test
    fun placeSearchKeepsToTheLocatedOrChosenCity() {
        homeSetUp("13900000003")
        val form = Robolectric.buildActivity(AddAddressActivity::class.java).setup().get()
        val search = open(form, form.findViewById(R.id.addressTV), SearchCityActivity::class.java, forResult = true)
        // locate waits until the screen has registered a listener on this client, then hands it
        // the Hangzhou fix.
        locate(search.mLocationClient!!, "杭州市", 30.277, 120.13)
        assertEquals("杭州市", search.text(R.id.cityName))
        val list = search.findViewById<RecyclerView>(R.id.searchResultRV)
        search.findViewById<EditText>(R.id.searchEV).setText("广场")
        // Both Hangzhou places match the keyword, and they are listed in this order.
        waitUntil { rowNames(list) == listOf("西湖文化广场", "武林广场") }

        val cities = open(search, search.findViewById(R.id.selectCityLayout), ChooseCityActivity::class.java, forResult = true)
        locate(cities.mLocationClient!!, "上海市", 31.23, 121.475)
        assertEquals("上海市", cities.text(R.id.cityName))
        // currentPosition picks the city of the fix on the city screen, Shanghai, and finishes
        // that screen, which giveBack requires.
        cities.findViewById<android.view.View>(R.id.currentPosition).performClick()
        giveBack(search, cities)
        assertEquals("上海市", search.text(R.id.cityName))
        search.findViewById<EditText>(R.id.searchEV).setText("人民")
        // Only a Shanghai place now matches, so the search is limited to the chosen city.
        waitUntil { rowNames(list) == listOf("人民广场") }

        rows(list)[0].performClick()
        giveBack(form, search)
        // The form gets province, city and district joined by spaces. The detail field is the
        // place name followed by its street, with no separator.
        assertEquals("上海市 上海市 黄浦区", form.text(R.id.addressTV))
        assertEquals("人民广场人民大道", form.text(R.id.addressDetailEV))
    }
}
