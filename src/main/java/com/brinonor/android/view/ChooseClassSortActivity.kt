/*
 * Shows the video categories from LiveService in a vertical list and hands the one tapped back to
 * the calling screen under the "SortInfo" extra with RESULT_OK, then closes. The adapter starts
 * empty and is filled once the category request succeeds; a failed response or a request error is
 * only logged, and the list stays empty.
 */
package com.brinonor.android.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.logE
import com.brinonor.android.network.LiveService
import com.brinonor.android.view.adapter.ClassSortAdapter

import kotlinx.android.synthetic.main.activity_chosse_class_sort.*

/**
 * 选择视频分类
 */
class ChooseClassSortActivity : BaseActivity() {
    val adapter = ClassSortAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chosse_class_sort)
        topBar.setOnLeftClickCallBack { finish() }
        sortRV.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // The chosen category is returned rather than opened here, so the caller must start this
        // screen for a result to receive it.
        adapter.setOnItemClickCallback { category ->
            val intent = Intent()
            intent.putExtra("SortInfo", category)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        sortRV.adapter = adapter
        LiveService.get.getVideoCategoryList().bindThreadAndLifeCycle(this).subscribe(
            { resp ->
                if (resp.isSuccess) {
                    adapter.data = resp.data
                } else {
                    resp.errMsg.logE()
                }

            }, {
                it.printStackTrace()
            }
        )
    }
}
