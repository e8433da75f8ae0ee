/*
 * Shows the signed-in user's videos in a two-column grid with pull-to-refresh, load-more paging,
 * keyword search and deletion after a confirmation dialog. Every load goes through getData, which
 * reads the shared page and keyWords fields, so each caller sets page first: 0 to replace the
 * list, or one higher to append. Tapping an item opens ModifyClassActivity with the item's video
 * id, and the add layout opens it without one. Because onResume reloads page 0, returning from
 * that screen shows fresh data.
 */
package com.brinonor.android.view

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.bean.DeleteVideoReq
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.LiveService
import com.brinonor.android.view.adapter.MyClassListAdapter
import com.brinonor.android.view.widget.ConfirmDialog
import com.brinonor.android.view.widget.TopActionBar

class MyClassActivity: BaseActivity() {

  /**
   * Reused across delete taps. A new dialog is built only when none exists or the last one is no
   * longer showing, so taps while it is open do nothing.
   */
  private var confirmDialog: ConfirmDialog? = null

  /**
   * Zero-based page index sent to getMakerVideoList. At 0 the adapter data is replaced, and above
   * 0 it is appended.
   */
  var page = 0

  var adapter: MyClassListAdapter = MyClassListAdapter()

  /**
   * Current search text. It is sent with every page request, so load-more continues the filtered
   * results.
   */
  var keyWords = ""

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_my_class)
    findViewById<TopActionBar>(R.id.topBar).setOnLeftClickCallBack {
      finish()
    }

    findViewById<RecyclerView>(R.id.classRV).layoutManager = GridLayoutManager(this, 2)
    findViewById<RecyclerView>(R.id.classRV).adapter = adapter
    adapter.setOnItemClickCallback {
      startActivity(Intent(this@MyClassActivity, ModifyClassActivity::class.java)
          .putExtra("VideoId", it.video_id))
    }
    adapter.setOnDeleteCallback {classInfo ->
      if (confirmDialog == null || confirmDialog?.isShowing == false) {
        confirmDialog = ConfirmDialog(this, "您确认要删除该课程？")
        confirmDialog?.setOnItemClickCallBack {
          // Without a stored user id, no delete request is sent. After a successful delete, the
          // list reloads from page 0 so the removed item disappears and paging restarts.
          PreferenceUtil.getUserInfo()?.user_id?.let { userId ->
            LiveService.get.deleteVideo(DeleteVideoReq(userId, classInfo.video_id)).
                bindThreadAndLifeCycle(this).subscribe({resp ->
                  if (resp.isSuccess) {
                    "删除成功".toast()
                    page = 0
                    getData()
                  } else {
                    resp.errMsg.toast()
                  }
                }, { it.printStackTrace() })
          }
        }
        confirmDialog?.show(this)
      }
    }

    findViewById<SmartRefreshLayout>(R.id.freshLayout).setRefreshHeader(ClassicsHeader(this))
    findViewById<SmartRefreshLayout>(R.id.freshLayout).setRefreshFooter(ClassicsFooter(this))
    findViewById<SmartRefreshLayout>(R.id.freshLayout).setOnRefreshListener {
      page = 0
      getData()
    }
    findViewById<SmartRefreshLayout>(R.id.freshLayout).setOnLoadMoreListener {
      // The page is advanced before the request. getData steps it back on failure, so the next
      // pull retries the same index.
      page += 1
      getData()
    }

    findViewById<EditText>(R.id.searchEV).addTextChangedListener(object: TextWatcher {
      // Each edit, including every typed character, resets to page 0 and sends a new request.
      override fun afterTextChanged(s: Editable?) {
        keyWords = s.toString()
        page = 0
        getData()
      }

      override fun beforeTextChanged(
          s: CharSequence?,
          start: Int,
          count: Int,
          after: Int
      ) { }

      override fun onTextChanged(
          s: CharSequence?,
          start: Int,
          before: Int,
          count: Int
      ) { }
    })

    findViewById<ConstraintLayout>(R.id.addClassLayout).setOnClickListener {
      startActivity(Intent(this@MyClassActivity, ModifyClassActivity::class.java))
    }
  }

  /**
   * This also runs right after onCreate, so it performs the first load as well as the reload after
   * returning from editing.
   */
  override fun onResume() {
    super.onResume()
    page = 0
    getData()
  }

  /**
   * If there is no stored user id, nothing is requested and the refresh or load-more indicator is
   * never finished.
   */
  fun getData() {
    PreferenceUtil.getUserInfo()?.user_id?.let { id ->
      LiveService.get.getMakerVideoList(id, keyWords, page)
          .bindThreadAndLifeCycle(this).subscribe({resp ->
            if (resp.isSuccess) {
              // fewer than 20 items means the last page was reached
              if (page == 0) {
                adapter.setData(resp.data)
                findViewById<SmartRefreshLayout>(R.id.freshLayout).finishRefresh()
                // For example, a first page with 12 items marks no more data. A page with 20 or
                // more clears a no-more flag left by an earlier search.
                if ((resp.data?.size ?: 0) < 20) {
                  findViewById<SmartRefreshLayout>(R.id.freshLayout).finishLoadMoreWithNoMoreData()
                } else {
                  findViewById<SmartRefreshLayout>(R.id.freshLayout).setNoMoreData(false)
                }
              } else {
                resp.data?.let {
                  // Appends to the adapter's current list, or to a new list if it has none. Null
                  // data skips the append but still counts as size 0, which ends paging.
                  val list = adapter.getData() ?: ArrayList()
                  list.addAll(it)
                  adapter.setData(list)
                }
                if ((resp.data?.size ?: 0) < 20) {
                  findViewById<SmartRefreshLayout>(R.id.freshLayout).finishLoadMoreWithNoMoreData()
                } else {
                  findViewById<SmartRefreshLayout>(R.id.freshLayout).finishLoadMore()
                }
              }
            } else {
              resp.errMsg.toast()
              // Undoes the load-more increment. For example, if page 3 fails, page goes back to 2.
              if (page > 0) {
                page-=1
                findViewById<SmartRefreshLayout>(R.id.freshLayout).finishLoadMore()
              } else {
                findViewById<SmartRefreshLayout>(R.id.freshLayout).finishRefresh()
              }
            }
          }, {
            it.printStackTrace()
            if (page > 0) {
              page-=1
              findViewById<SmartRefreshLayout>(R.id.freshLayout).finishLoadMore()
            } else {
              findViewById<SmartRefreshLayout>(R.id.freshLayout).finishRefresh()
            }
          })
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    // Closes a dialog that is still showing so it does not outlive the activity.
    confirmDialog?.dismiss()
  }
}
