/*
 * Closes the activity's shared confirm dialog when ending co-hosting is cancelled.
 */
package com.brinonor.android.view

class EndTogetherCancelAction(private val listener: TogetherButtonClickListener): () -> Unit {
    override fun invoke() {
        listener.activity.confirmDialog?.dismiss()
    }
}
