/*
 * Shows the signed-in agent's summary for today (avatar, name, balance, total sales and order
 * count), fetched once from OrderService when the screen is created. Nothing is requested when no
 * user is stored. The two tappable sections open BalanceListActivity and StoreListActivity and
 * pass the agent_id from the response under the AgentId extra. Their click listeners are therefore
 * attached only after a successful response.
 */
package com.brinonor.android.view

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.jaeger.library.StatusBarUtil
import com.brinonor.android.GlideApp
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.OrderService
import com.brinonor.android.view.widget.TopActionBar
import de.hdodenhof.circleimageview.CircleImageView

class AgentActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agent)
        StatusBarUtil.setColor(this, Color.parseColor("#d8d8d8"), 0)
        val userId = PreferenceUtil.getUserInfo()?.user_id
        val topBar = findViewById<TopActionBar>(R.id.topBar)
        topBar.setOnLeftClickCallBack {
            finish()
        }
        // The user id is passed to the request as it; inside the subscribe lambda, it is renamed
        // and means the response instead.
        userId?.let {

            OrderService.get
                .getAgentTodaySummary(it)
                .bindThreadAndLifeCycle(this)
                .subscribe({ it ->
                    if (it.isSuccess) {

                        it.data?.let { data ->

                            val agentInfo = data.agent_info
                            
                            // Loaded with this activity, so Glide ties the image request to this
                            // screen's lifecycle.
                            GlideApp.with(this)
                                .load(agentInfo.image_url)
                                .into(findViewById<CircleImageView>(R.id.avatarIV))

                            findViewById<TextView>(R.id.agentName).text = agentInfo.name
                            findViewById<TextView>(R.id.balanceTV).text = agentInfo.balance.toString()
                            findViewById<TextView>(R.id.totalSellTV).text = data.total_price.toString()
                            findViewById<TextView>(R.id.orderNumTV).text = data.total_order.toString()
                            // Both listeners capture agentInfo from this response; since the
                            // summary is not reloaded on resume, the id stays the one loaded at
                            // creation.
                            findViewById<ConstraintLayout>(R.id.balanceLayout).setOnClickListener {

                                startActivity(
                                    Intent(this, BalanceListActivity::class.java)
                                        .putExtra("AgentId", agentInfo.agent_id)
                                )
                            }
                            findViewById<ConstraintLayout>(R.id.storeLayout).setOnClickListener {
                                startActivity(Intent(this, StoreListActivity::class.java)
                                    .putExtra("AgentId", agentInfo.agent_id)
                                )
                            }
                        }

                    } else {
                        // A failed response only shows its error message, and the views keep their
                        // layout values.
                        toast(it.errMsg)
                    }
                }, {
                    it.printStackTrace()
                })
        }
    }

}
