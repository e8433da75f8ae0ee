/*
 * Shows a screen for applying as an agent and submits the applicant's name, phone number and city.
 * The background comes from the system-parameter image URL when one is stored, otherwise from a
 * bundled drawable. The input panel appears when the apply button is tapped. The confirm handler
 * checks the fields one at a time, sends a TobeAgentReq through UserService on a lifecycle-bound
 * stream, and on success shows an ApplySuccessDialog whose callback finishes the activity.
 */
package com.brinonor.android.view

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.brinonor.android.GlideApp
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.bean.TobeAgentReq
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.UserService
import com.brinonor.android.view.widget.ApplySuccessDialog

class TobeAgentActivity : BaseActivity() {

    /**
     * Kept as a field so that a repeated success does not stack a second dialog while one is
     * added, and so onDestroy can dismiss it.
     */
    var applySuccessDialog: ApplySuccessDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tobe_agent)

        // `also` returns the non-null URL, so the run fallback runs only when getSysParam() or
        // agent_join_image_url is null.
        PreferenceUtil.getSysParam()?.agent_join_image_url?.also {url ->
            GlideApp.with(this)
                .load(url)
                .into(findViewById<ImageView>(R.id.bg))
        }?:run {
            findViewById<ImageView>(R.id.bg).setImageResource(R.drawable.to_be_agent_bg)
        }

        findViewById<TextView>(R.id.toBeAgent).setOnClickListener {
            findViewById<ConstraintLayout>(R.id.inputLayout).visibility = View.VISIBLE
        }

        findViewById<ImageView>(R.id.backIV).setOnClickListener { finish() }

        findViewById<TextView>(R.id.confirmTV).setOnClickListener {
            val name = findViewById<EditText>(R.id.nameEV).text.toString()
            val phoneNumber = findViewById<EditText>(R.id.phoneEV).text.toString()
            val city = findViewById<EditText>(R.id.cityEV).text.toString()
            // Checks run in order and stop at the first failure, so with both name and phone empty
            // only the name message is shown.
            if(name.isEmpty()) {
                "请输入姓名".toast()
                return@setOnClickListener
            }
            if(phoneNumber.isEmpty()) {
                "请输入手机号".toast()
                return@setOnClickListener
            }
            if(city.isEmpty()) {
                "请输入所在省市".toast()
                return@setOnClickListener
            }
            // Only the length is checked, so any 11 characters pass, while a 10-digit number
            // fails.
            if (phoneNumber.length!=11) {
                "请输入正确的手机号".toast()
                return@setOnClickListener
            }

            val tobeAgentReq = TobeAgentReq(name, phoneNumber, city)
            UserService.get.submitAgentJoin(tobeAgentReq)
                .bindThreadAndLifeCycle(this)
                .subscribe({
                    if (it.isSuccess()) {

                        // A new dialog is created only if there is none yet or the earlier one is
                        // no longer added to the fragment manager.
                        if (applySuccessDialog == null || !applySuccessDialog!!.isAdded) {
                            applySuccessDialog = ApplySuccessDialog()
                            applySuccessDialog?.setOnItemClickCallback{
                                finish()
                            }
                            applySuccessDialog?.show(supportFragmentManager, "ApplySuccess")
                        }
                    } else {
                        // A response that is not a success shows the server's errMsg.
                        it.errMsg.toast()
                    }
                }, {
                    // Network or stream errors are only printed and give the user no message.
                    it.printStackTrace()
                })
        }
    }

    override fun onDestroy() {
        // Dismisses the dialog when the activity is torn down so it does not outlive its host,
        // while its fragment manager still holds it; the state may already be saved.
        applySuccessDialog?.dismissAllowingStateLoss()
        super.onDestroy()
    }
}
