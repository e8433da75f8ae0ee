/*
 * Closes the shared confirm dialog when the exit-path end prompt is cancelled.
 */
package com.brinonor.android.view

class EndTogetherDismissAction(private val listener: ExitButtonClickListener): () -> Unit {
    override fun invoke() {
        listener.activity.confirmDialog?.dismiss()
    }
}
