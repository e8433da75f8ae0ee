/*
 * Closes the shared confirm dialog when the co-hosting request is cancelled.
 */
package com.brinonor.android.view

class RequestTogetherCancelAction(private val listener: TogetherButtonClickListener) : () -> Unit {

    override fun invoke() {
        listener.activity.confirmDialog?.dismiss()
    }
}
