/*
 * Shows the membership tier table and the signed-in user's own tier on one screen. onCreate wires
 * the back button and list, then requests the tier list; only after that succeeds does it request
 * the user's tier, because the user's vip_level is matched against that list to find the tier
 * name. The matched name then picks colours, images and captions for the header card, and growth
 * values fill the progress bar. Failed responses show errMsg as a toast, and stream errors only
 * print a stack trace.
 */
package com.brinonor.android.view

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.bean.ShowLevelInfo
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.toast
import com.brinonor.android.network.MiscService
import com.brinonor.android.network.UserService
import com.brinonor.android.view.adapter.ShowLevelAdapter
import com.brinonor.android.view.widget.TopActionBar

class VipLevelActivity: BaseActivity() {
    /**
     * Created with the activity and attached to the list in onCreate; each successful tier
     * response replaces its whole data set through setData.
     */
    val showLevelAdapter = ShowLevelAdapter()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vip_level)
        // Read once at creation; when no user info or id is stored, the tier table still loads but
        // the user's own tier card is left as laid out.
        val user_id = PreferenceUtil.getUserInfo()?.user_id

        findViewById<TopActionBar>(R.id.topBar).setOnLeftClickCallBack {
            finish()
        }
        findViewById<RecyclerView>(R.id.showLevelRV).layoutManager = LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)
        findViewById<RecyclerView>(R.id.showLevelRV).adapter = showLevelAdapter

        // bindThreadAndLifeCycle(this) is applied before subscribe so both callbacks are tied to
        // this activity's threading and lifecycle.
        MiscService.get.getVipLevelInfo()
            .bindThreadAndLifeCycle(this)
            .subscribe(
                { resp ->
                    if(resp.isSuccess){
                        // A successful response with null data changes nothing on screen and skips
                        // the user request.
                        resp.data?.let { vipResp ->
                            findViewById<TextView>(R.id.vipRule).text = vipResp.level_desc
                            // Each tier becomes one row in the order the server returns the tiers.
                            val list = ArrayList<ShowLevelInfo>()
                            val vipList = vipResp.list
                            vipList.forEach {
                                list.add(
                                    ShowLevelInfo().apply {
                                        first = it.name
                                        second = it.growth_value.toString()
                                        // A discount_value of 100 means no discount and shows a
                                        // fixed label; any other value is shown as the number
                                        // followed by the discount unit, so 85 becomes "85折".
                                        third = if (it.discount_value == 100) "无折扣" else it.discount_value.toString()+"折"
                                    }
                                )
                            }
                            // The caption row is inserted at index 0 after the loop, so it always
                            // sits above the tier rows.
                            list.add(0, ShowLevelInfo().apply {
                                first = "等级"
                                second = "对应升级门槛"
                                third = "会员商品折扣"
                            })
                            showLevelAdapter.setData(list)

                            //获取当前用户会员信息
                            if(user_id!=null){
                                // Nested inside the tier callback so that vipList is in scope for
                                // the name lookup below.
                                UserService.get.getUserVipLevelInfo(user_id)
                                    .bindThreadAndLifeCycle(this@VipLevelActivity)
                                    .subscribe(
                                        { userResp ->
                                            if(userResp.isSuccess){
                                                userResp.data?.let { user->
                                                    vipList.find {
                                                        // find takes the first tier whose vip_level equals
                                                        // the user's; if none matches, the header card and
                                                        // progress bar are not touched.
                                                        it.vip_level == user.vip_level
                                                    }?.let{ vip ->
                                                        findViewById<TextView>(R.id.vipLevelTV).text = vip.name

                                                        // Styling is chosen by the tier's display name, not
                                                        // by vip_level, so the four branches only fire when
                                                        // the server's names match these strings exactly. A
                                                        // name outside them falls to the empty else: the
                                                        // name text and progress bar are still set, but
                                                        // colours, images and captions stay as laid out.
                                                        when(vip.name){
                                                            "大众会员" ->{
                                                                findViewById<TextView>(R.id.vipLevelTV).setTextColor(
                                                                    Color.parseColor("#ADADAD")
                                                                )
                                                                findViewById<ImageView>(R.id.vipBg).setImageResource(R.drawable.nomal_vip_bg)
                                                                findViewById<ImageView>(R.id.vipLogo).setImageResource(R.drawable.nomal_vip_logo)
                                                                findViewById<ProgressBar>(R.id.vipProgress).progressDrawable = getDrawable(R.drawable.normal_progress_bar)
                                                                findViewById<TextView>(R.id.nextLevelTV).text = "下一级会员 黄金会员"
                                                                // The caption prefix is joined with the raw integer,
                                                                // for example growth_value 300 gives "当前成长值 300".
                                                                findViewById<TextView>(R.id.vipValue).text = "当前成长值 "+user.growth_value
                                                                // Shows the threshold of the next tier as reported
                                                                // by the user endpoint.
                                                                findViewById<TextView>(R.id.levelUpValue).text = "升级"+user.next_growth_value
                                                            }
                                                            "黄金会员" ->{
                                                                findViewById<TextView>(R.id.vipLevelTV).setTextColor(
                                                                    Color.parseColor("#5F491C")
                                                                )
                                                                findViewById<ImageView>(R.id.vipBg).setImageResource(R.drawable.gold_bg)
                                                                findViewById<ImageView>(R.id.vipLogo).setImageResource(R.drawable.gold_logo)
                                                                // Each tier branch swaps the progress drawable
                                                                // before the progress value is set.
                                                                findViewById<ProgressBar>(R.id.vipProgress).progressDrawable = getDrawable(R.drawable.gold_progress_bar)
                                                                findViewById<TextView>(R.id.nextLevelTV).text = "下一级会员 铂金会员"
                                                                findViewById<TextView>(R.id.vipValue).text = "当前成长值 "+user.growth_value
                                                                findViewById<TextView>(R.id.levelUpValue).text = "升级"+user.next_growth_value
                                                            }
                                                            "铂金会员" ->{
                                                                findViewById<TextView>(R.id.vipLevelTV).setTextColor(
                                                                    Color.parseColor("#EA7112")
                                                                )
                                                                findViewById<ImageView>(R.id.vipBg).setImageResource(R.drawable.platinum_gold_bg)
                                                                findViewById<ImageView>(R.id.vipLogo).setImageResource(R.drawable.platinum_logo)
                                                                findViewById<ProgressBar>(R.id.vipProgress).progressDrawable = getDrawable(R.drawable.platinum_progress_bar)
                                                                findViewById<TextView>(R.id.nextLevelTV).text = "下一级会员 钻石会员"
                                                                findViewById<TextView>(R.id.vipValue).text = "当前成长值 "+user.growth_value
                                                                findViewById<TextView>(R.id.levelUpValue).text = "升级"+user.next_growth_value
                                                            }
                                                            "钻石会员" ->{
                                                                findViewById<TextView>(R.id.vipLevelTV).setTextColor(
                                                                    Color.parseColor("#6F84B0")
                                                                )
                                                                findViewById<ImageView>(R.id.vipBg).setImageResource(R.drawable.diamond_vip_bg)
                                                                findViewById<ImageView>(R.id.vipLogo).setImageResource(R.drawable.diamond_logo)
                                                                // The top tier reuses the normal progress drawable.
                                                                findViewById<ProgressBar>(R.id.vipProgress).progressDrawable = getDrawable(R.drawable.normal_progress_bar)
                                                                // The top tier hides the next-level arrow and never
                                                                // sets nextLevelTV, since there is no higher tier
                                                                // named.
                                                                findViewById<ImageView>(R.id.nextLevelArrow).visibility = View.GONE
                                                                findViewById<TextView>(R.id.vipValue).text = "当前成长值 "+user.growth_value
                                                                findViewById<TextView>(R.id.levelUpValue).text = "升级"+user.next_growth_value
                                                            }
                                                            else ->{}
                                                        }
                                                        // Integer percentage computed after the when, so it
                                                        // runs for any matched tier; growth_value 300 with
                                                        // next_growth_value 1000 gives 300*100/1000 = 30,
                                                        // and the multiply happens first so the result is
                                                        // not truncated to 0.
                                                        findViewById<ProgressBar>(R.id.vipProgress).progress = user.growth_value*100/user.next_growth_value
                                                    }
                                                }
                                            }
                                            else toast(userResp.errMsg)
                                        },{ it.printStackTrace() }
                                    )
                            }
                        }
                    }else{
                        // A failed tier list response stops here, so the user tier request is
                        // never made.
                        toast(resp.errMsg)
                    }
                },{ it.printStackTrace() }
            )
    }
}
