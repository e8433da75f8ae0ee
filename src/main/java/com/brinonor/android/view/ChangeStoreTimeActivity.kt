/*
 * Lets the user set a store's opening and closing times with two 24-hour time pickers, then either
 * saves them to the server or returns them to the caller. The StoreId extra decides which: a real
 * id sends two separate update requests, and the screen closes once count reaches two successes.
 * With -1, the two times go back as result extras. The text views hold the chosen times, so what
 * they show at confirm time is what gets sent.
 */
package com.brinonor.android.view

import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.bean.NoThingReturnInfo
import com.brinonor.android.bean.StoreInfoUpdateReq
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.OrderService
import com.brinonor.android.network.Resp
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_change_store_time.*
import java.text.SimpleDateFormat

class ChangeStoreTimeActivity : BaseActivity() {

    /**
     * Last time picked in the open-time dialog. It is only copied into openTimeTV; confirm reads
     * the text view.
     */
    var newOpenTime: String? = null

    var newCloseTime: String? = null

    /**
     * Holds whichever picker was opened last. Each tap builds a new dialog.
     */
    var timePickerDialog: TimePickerDialog? = null

    /**
     * Number of successful update responses. Two means both open_time and close_time were saved.
     */
    var count: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_store_time)

        // StoreId 为 -1 时表示没有门店，只返回所选时间
        val storeId = intent.getIntExtra("StoreId", -1)
        val openTime = intent.getStringExtra("OpenTime")
        val closeTime = intent.getStringExtra("CloseTime")
        // A missing extra leaves the text view empty.
        openTimeTV.text = openTime
        closeTimeTV.text = closeTime

        confirmTV.setOnClickListener {
            // 有门店时直接更新门店信息
            if (storeId != -1) {
                // The two requests run independently, so they may finish in either order. Only the
                // success count decides when to close.
                updateStoreInfo(storeId, "open_time", openTimeTV.text.toString())
                updateStoreInfo(storeId, "close_time", closeTimeTV.text.toString())
            } else {
                // 没有门店时返回结果
                val intent = Intent().apply {
                    putExtra("OpenTime", openTimeTV.text.toString())
                    putExtra("CloseTime", closeTimeTV.text.toString())
                }
                // The caller reads the two times from the extras.
                setResult(RESULT_OK, intent)
                finish()
            }
        }
        openTimeTV.setOnClickListener {
            // Each dialog starts at 00:00 in 24-hour mode, not at the time already shown.
            timePickerDialog = TimePickerDialog(this, TimePickerDialog.OnTimeSetListener { _, hour, minute ->
                val sdf = SimpleDateFormat("HH:mm")
                // Parsing and then formatting pads single digits: hour 9, minute 5 gives "9:5",
                // which becomes "09:05".
                val date = sdf.parse("$hour:$minute")
                newOpenTime = sdf.format(date)
                openTimeTV.text = newOpenTime
            }, 0, 0, true)
            timePickerDialog?.show()
        }
        closeTimeTV.setOnClickListener {
            timePickerDialog = TimePickerDialog(this, TimePickerDialog.OnTimeSetListener { _, hour, minute ->
                val sdf = SimpleDateFormat("HH:mm")
                val date = sdf.parse("$hour:$minute")
                newCloseTime = sdf.format(date)
                closeTimeTV.text = newCloseTime
            }, 0, 0, true)
            timePickerDialog?.show()
        }
    }

    /**
     * Sends one key/value change for the store. A failed response only shows a toast and leaves
     * count unchanged, so the screen stays open. Stream errors are only printed.
     */
    private fun updateStoreInfo(storeId: Int, key: String, value: String) {
        OrderService.get.storeInfoUpdate(StoreInfoUpdateReq(storeId, key, value))
                .bindThreadAndLifeCycle(this)
                .subscribe(Consumer { resp: Resp<NoThingReturnInfo> ->
                    if (!resp.isSuccess) {
                        toast(resp.errMsg)
                    } else {
                        // 开门和关门时间都更新成功后才关闭
                        count++
                        if (count >= 2) {
                            // Closes without data extras, unlike the no-store path.
                            setResult(RESULT_OK)
                            finish()
                        }
                    }
                }, Consumer { it.printStackTrace() })
    }

}
