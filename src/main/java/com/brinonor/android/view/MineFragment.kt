/*
 * Renders the profile screen. Each tappable row opens its own activity, while the header,
 * membership badge and which rows are visible come from the stored user record. onViewCreated
 * reads system parameters once into canShow and wires the click handlers. onResume then draws the
 * cached user at once and, when one is stored, loadData fetches a fresh copy, saves it back
 * through PreferenceUtil and redraws the same views. The rendering steps are duplicated between
 * onResume and loadData, so a change to one must be mirrored in the other.
 */
package com.brinonor.android.view

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.jaeger.library.StatusBarUtil
import com.brinonor.android.GlideApp
import com.brinonor.android.R
import com.brinonor.android.base.BaseFragment
import com.brinonor.android.global.CheckUpdateEvent
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.RxBus
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.network.MiscService

import kotlinx.android.synthetic.main.fragment_mine.*

class MineFragment : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Passing false leaves attaching the inflated view to the fragment manager; passing true
        // would attach it to container a second time.
        return inflater.inflate(R.layout.fragment_mine, container, false)
    }

    // live features may only be shown when the sys param android_hidden_live is 0
    var canShow = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val param = PreferenceUtil.getSysParam()
        // A missing parameter record yields false, keeping the live row hidden. Because onResume
        // runs after onViewCreated, the flag is set before onResume and loadData read it.
        canShow = param != null && param.android_hidden_live == 0
        // Recolours the host activity's status bar each time this view is created; the final
        // argument is the overlay alpha.
        StatusBarUtil.setColor(activity, Color.parseColor("#85c226"), 0)

        vipLevelIV.setOnClickListener {
            startActivity(Intent(activity, VipLevelActivity::class.java))
        }

        orderLayout.setOnClickListener {
            startActivity(Intent(activity, MyOrderActivity::class.java))
        }

        liveLayout.setOnClickListener {
            startActivity(Intent(activity, SpeakerCenterActivity::class.java))
        }

        headLayout.setOnClickListener {
            startActivity(Intent(activity, UserInfoActivity::class.java))
        }

        addressLayout.setOnClickListener {
            startActivity(Intent(activity, AddressListActivity::class.java))
        }

        storeLayout.setOnClickListener {
            startActivity(Intent(activity, StoreCenterActivity::class.java))
        }

        agentLayout.setOnClickListener {
            startActivity(Intent(activity, AgentActivity::class.java))
        }

        pointLayout.setOnClickListener {
            startActivity(Intent(activity, BalanceListActivity::class.java))
        }

        classLayout.setOnClickListener {
            startActivity(Intent(activity, MyClassActivity::class.java))
        }

        toBeAgentLayout.setOnClickListener {
            startActivity(Intent(activity, TobeAgentActivity::class.java))
        }

        customerServiceLayout.setOnClickListener {
            startActivity(Intent(activity, CustomerServiceActivity::class.java))
        }

        aboutLayout.setOnClickListener {
            startActivity(Intent(activity, AboutActivity::class.java))
        }

        checkUpdateLayout.setOnClickListener {
            // Unlike the other rows, this one opens no screen: it only posts a CheckUpdateEvent on
            // RxBus for a subscriber to act on.
            RxBus.send(CheckUpdateEvent())
        }

        serviceRuleLayout.setOnClickListener {
            // Type selects which document PrivacyActivity shows: 2 opens the service rules (user
            // agreement), 1 opens the privacy text.
            startActivity(Intent(requireActivity(), PrivacyActivity::class.java).putExtra("Type", 2))
        }

        privacyLayout.setOnClickListener {
            startActivity(Intent(requireActivity(), PrivacyActivity::class.java).putExtra("Type", 1))
        }
    }

    override fun onResume() {
        super.onResume()
        // A null result means no user is stored. In that case no refresh request is made, and the
        // views below fall back to hidden or empty.
        val user = PreferenceUtil.getUserInfo()
        user?.let {
            loadData(it.user_id)
        }

        if (PreferenceUtil.getSysParam()?.android_hidden_live ?: 1 == 1) {
            liveLayout.visibility = View.VISIBLE
        } else {
            liveLayout.visibility = View.GONE
        }

        GlideApp.with(this)
            .load(user?.avatar_url)
            .into(headView)
        nickNameTV.text = user?.nickname
        if (user != null && user.is_agent == 1)
            agentLayout.visibility = View.VISIBLE
        else
            agentLayout.visibility = View.GONE
        if (user != null && user.is_shop == 1)
            storeLayout.visibility = View.VISIBLE
        else
            storeLayout.visibility = View.GONE
        if (user != null && user.is_course == 1)
            classLayout.visibility = View.VISIBLE
        else
            classLayout.visibility = View.GONE
        // This is the visibility the live row ends with after onResume. It needs a speaker flag of
        // 1 in addition to canShow, so is_speaker 1 with android_hidden_live 1 still hides it.
        if (user != null && user.is_speaker == 1 && canShow) {
            liveLayout.visibility = View.VISIBLE
        } else {
            liveLayout.visibility = View.GONE
        }
        // Only levels 1 to 4 set a badge; null or any other value leaves whatever image the view
        // already shows.
        when (user?.vip_level) {
            1 -> vipLevelIV.setImageResource(R.drawable.icon_normal_member)
            2 -> vipLevelIV.setImageResource(R.drawable.icon_gold_member)
            3 -> vipLevelIV.setImageResource(R.drawable.icon_platinum_member)
            4 -> vipLevelIV.setImageResource(R.drawable.icon_diamond_member)
        }
    }

    private fun loadData(userId: Int) {
        // Fetches the user again by id. Failures are only printed, so the cached values drawn by
        // onResume stay on screen.
        bindThreadAndLifeCycle(MiscService.get.getUserInfo(userId, userId), this)
            .subscribe({
                // Storing the response first means the next onResume starts from this fresh
                // record. A null data is still passed to setUserInfo, and the rows below then
                // hide.
                PreferenceUtil.setUserInfo(it.data)
                val user = it.data
                GlideApp.with(this)
                    .load(user?.avatar_url)
                    .into(headView)
                nickNameTV.text = user?.nickname
                if (user != null && user.is_agent == 1)
                    agentLayout.visibility = View.VISIBLE
                else
                    agentLayout.visibility = View.GONE
                if (user != null && user.is_shop == 1)
                    storeLayout.visibility = View.VISIBLE
                else
                    storeLayout.visibility = View.GONE
                if (user != null && user.is_course == 1)
                    classLayout.visibility = View.VISIBLE
                else
                    classLayout.visibility = View.GONE
                // Same rule as in onResume: the row appears only for a speaker while canShow is
                // true.
                if (user != null && user.is_speaker == 1&&canShow) {
                    liveLayout.visibility = View.VISIBLE
                } else {
                    liveLayout.visibility = View.GONE
                }
                when (user?.vip_level) {
                    1 -> vipLevelIV.setImageResource(R.drawable.icon_normal_member)
                    2 -> vipLevelIV.setImageResource(R.drawable.icon_gold_member)
                    3 -> vipLevelIV.setImageResource(R.drawable.icon_platinum_member)
                    4 -> vipLevelIV.setImageResource(R.drawable.icon_diamond_member)
                }
            }, { it.printStackTrace() })
    }

}
