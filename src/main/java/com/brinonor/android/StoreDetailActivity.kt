/*
 * Shows one store's details. It reads the store id from the launching intent and fetches the store
 * through UserService, bound to the activity's threads and lifecycle. On success it fills the
 * name, image, hours, address and open status, then sets up the embedded map around the store. A
 * response that is not successful toasts its errMsg, while a thrown error prints its trace and
 * toasts a generic failure. The map view's onCreate runs only inside the success path, after the
 * data has arrived.
 */
package com.brinonor.android

import android.graphics.Color
import android.os.Bundle
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.TextView

import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.TextureMapView
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.UserService
import com.brinonor.android.view.widget.TopActionBar

import androidx.core.widget.NestedScrollView

class StoreDetailActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_detail)
        // -1 is the value used when the "StoreId" extra is missing; in that case no request is
        // made and the layout stays as inflated.
        val sid = intent.getIntExtra("StoreId", -1)
        findViewById<TopActionBar>(R.id.topBar).setOnLeftClickCallBack { finish() }
        if (sid != -1) {
            UserService.get.getStoreDetail(sid)
                .bindThreadAndLifeCycle(this)
                .subscribe({
                    if (it.isSuccess) {
                        // A successful response with null data changes nothing on screen.
                        it.data?.let { info ->
                            findViewById<TextView>(R.id.nameTV).text = info.name
                            GlideApp.with(this).load(info.image_url).into(findViewById<ImageView>(R.id.storeIV))
                            findViewById<TextView>(R.id.timeTV).text =
                                "${info.open_time}-${info.close_time}"
                            findViewById<TextView>(R.id.addressTV).text = info.address
                            // Only is_open == 1 counts as open, shown in white with the view
                            // enabled; any other value shows the closed text in #999999 with the
                            // view disabled.
                            if (info.is_open == 1) {
                                findViewById<TextView>(R.id.storeStatus).text = "营业中"
                                findViewById<TextView>(R.id.storeStatus).setTextColor(
                                    Color.WHITE
                                )
                                findViewById<TextView>(R.id.storeStatus).isEnabled = true
                            } else {
                                findViewById<TextView>(R.id.storeStatus).text = "已打烊"
                                findViewById<TextView>(R.id.storeStatus).setTextColor(
                                    Color.parseColor("#999999")
                                )
                                findViewById<TextView>(R.id.storeStatus).isEnabled = false
                            }
                            // The map's lifecycle starts here, fed the activity's saved state, so
                            // the map is created only once a store has loaded.
                            findViewById<TextureMapView>(R.id.mapView).onCreate(savedInstanceState)
                            // While a finger is down or moving on the map, the scroll view is told
                            // not to intercept, so drags pan the map instead of scrolling the
                            // page; ACTION_UP hands touches back to the scroll view.
                            findViewById<TextureMapView>(R.id.mapView).map.setOnMapTouchListener { event ->
                                if (event.action == MotionEvent.ACTION_UP) {
                                    findViewById<NestedScrollView>(R.id.scrollView).requestDisallowInterceptTouchEvent(
                                        false
                                    )
                                } else {
                                    findViewById<NestedScrollView>(R.id.scrollView).requestDisallowInterceptTouchEvent(
                                        true
                                    )
                                }
                            }
                            // The store's lat and lng become one point, reused for the marker and
                            // the camera.
                            val latLng = LatLng(info.lat, info.lng)
                            // One marker at the store, with its info window opened straight away.
                            findViewById<TextureMapView>(R.id.mapView).map.addMarker(
                                MarkerOptions().position(
                                    latLng
                                )
                            ).showInfoWindow()
                            // Jumps without animation to the store at zoom level 18.
                            findViewById<TextureMapView>(R.id.mapView).map.moveCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                    latLng,
                                    18f
                                )
                            )
                        }
                    } else {
                        toast(it.errMsg)
                    }
                }, {
                    // Network or parsing errors land here instead of in the response branch above.
                    it.printStackTrace()
                    toast("获取门店信息失败")
                })
        }
    }

    // The map view, created once the store has loaded, is released with the screen.
    override fun onDestroy() {
        super.onDestroy()
        findViewById<TextureMapView>(R.id.mapView).onDestroy()
    }
}
