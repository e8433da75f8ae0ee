/*
 * Collects a courier company and tracking number for one order inside a `DialogFragment`. When the
 * view is created it loads the company list through `MiscService`, bound to this fragment's
 * lifecycle. Only a successful load fills the spinner and wires the submit button, so submit is
 * inert until then or after a failed load. Spinner picks are stored in `selectPosition`, which
 * submit uses to index back into the loaded list and build a `SendGoodsReq` for the callback.
 * `onStart` widens the window to full width with wrap-content height and a transparent background.
 */
package com.brinonor.android.view.widget

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.brinonor.android.R
import com.brinonor.android.bean.GetExpressCompanyListReturnInfo
import com.brinonor.android.bean.SendGoodsReq
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.MiscService

class InputSendDialog() : DialogFragment() {

    // The order id is kept in the arguments, so a dialog the system rebuilds (e.g. after a
    // rotation) through the no-argument constructor still has it.
    constructor(orderId: String) : this() {
        arguments = Bundle().apply { putString("OrderId", orderId) }
    }
    /**
     * `requireArguments()` throws if no arguments bundle was ever set, while a bundle without the
     * key yields an empty string.
     */
    val orderId: String get() = requireArguments().getString("OrderId", "")

    var onItemClickCallBack: ((SendGoodsReq) -> Unit)? = null
    @JvmName("setOnItemClickCallBackFn") fun setOnItemClickCallBack(callback: (SendGoodsReq) -> Unit) { onItemClickCallBack = callback }

    /**
     * Index into the loaded company list. It starts at 0 and is updated only by the spinner
     * listener.
     */
    var selectPosition = 0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.layout_input_send, container, true)
    }

    override fun onStart() {
        super.onStart()
        dialog?.let {
            // Any failure here is only printed, and the window keeps its default layout.
            try {
                val dm = DisplayMetrics()
                activity!!.windowManager.defaultDisplay.getMetrics(dm)
                it.setCanceledOnTouchOutside(false)

                it.window?.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )

                it.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        MiscService.get.getExpressCompanyList()
            .bindThreadAndLifeCycle(this)
            .subscribe({
                // On failure the server message is toasted, the spinner stays empty and submit
                // stays unwired.
                if(it.isSuccess){
                    it.data?.let { list ->
                        showSpinner(list)
                        // The listener is set here so it can capture the loaded `list` used for
                        // the name lookup.
                        requireView().findViewById<TextView>(R.id.submitTV).setOnClickListener {
                            val num = requireView().findViewById<EditText>(R.id.sendNumEV).text.toString()
                            // The bounds check turns an empty list into an empty name. For
                            // example, with 3 companies and `selectPosition` 1, this yields
                            // `list[1].name`.
                            val company = if(selectPosition < list.size) list[selectPosition].name else ""
                            // The company is checked before the tracking number, so only one toast
                            // shows per click.
                            if(company.isNullOrEmpty()){
                                toast("请选择快递公司")
                            }else if(num.isEmpty()){
                                toast("请输入快递单号")
                            }else{
                                onItemClickCallBack?.invoke(SendGoodsReq(orderId, 2, company, num))
                            }
                        }
                    }
                }else{
                    toast(it.errMsg)
                }
            },{
                // Load errors are only printed, with no message shown to the user.
                it.printStackTrace()
            })

        //取消
        requireView().findViewById<TextView>(R.id.cancelTV).setOnClickListener {
            dismiss()
        }
    }

    /**
     * Names are added in list order so that a spinner position equals the list index that submit
     * reads.
     */
    private fun showSpinner(list: ArrayList<GetExpressCompanyListReturnInfo>) {
        val names = mutableListOf<String>()
        for (item in list) {
            names.add(item.name)
        }

        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, names.toTypedArray())
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinner).adapter = adapter
        requireView().findViewById<Spinner>(R.id.spinner).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View,
                    position: Int,
                    id: Long
                ) {
                    selectPosition = position
                }

                // With nothing selected, the previous `selectPosition` is kept.
                override fun onNothingSelected(parent: AdapterView<*>) {}

            }
    }
}
