/*
 * Shows a message dialog without buttons. The Builder collects the message and whether the dialog
 * can be cancelled. It puts the message into the fragment arguments and shows the dialog under the
 * tag "confirm". onCreateDialog reads the message back from the arguments.
 */
package com.misadex

import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** A message dialog without buttons, e.g. while an ad loads; the caller dismisses it. */
class ConfirmDialog : DialogFragment() {

    class Builder {
        private var message = ""
        private var cancelable = true

        fun message(message: String) = apply { this.message = message }

        fun cancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }

        fun show(manager: FragmentManager): ConfirmDialog = ConfirmDialog().also {
            // The message goes into arguments rather than a field so it survives the fragment
            // being recreated.
            it.arguments = bundleOf("message" to message)
            it.isCancelable = cancelable
            it.show(manager, "confirm")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        MaterialAlertDialogBuilder(requireContext()).setMessage(requireArguments().getString("message")).create()
}
