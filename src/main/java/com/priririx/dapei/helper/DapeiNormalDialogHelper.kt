/*
 * Shows a two-button dialog from a custom layout with the given title, message and button texts,
 * and returns it already shown. Either button runs its listener and then dismisses the dialog.
 */
package com.priririx.dapei.helper

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.priririx.dapei.R

object DapeiNormalDialogHelper {

    fun showNormalDialog(
        context: Context,
        title: String,
        content: String,
        positiveButton: String,
        negativeButton: String,
        positiveListener: (Dialog) -> Unit,
        negativeListener: ((Dialog) -> Unit)? = null
    ): Dialog {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_dapie_normal, null)

        // The variable is declared before the click lambdas so they capture it. It is assigned
        // before show(), so it is set before any click can happen.
        var dialog: AlertDialog? = null
        view.findViewById<TextView>(R.id.tvTitle).text = title
        view.findViewById<TextView>(R.id.tvContent).text = content
        view.findViewById<TextView>(R.id.tvNegative).text = negativeButton
        view.findViewById<TextView>(R.id.tvPositive).text = positiveButton

        view.findViewById<TextView>(R.id.tvNegative).setOnClickListener {
            // The negative listener is optional, but the dialog is still dismissed when it is
            // absent.
            negativeListener?.invoke(dialog!!)
            dialog!!.dismiss()
        }

        view.findViewById<TextView>(R.id.tvPositive).setOnClickListener {
            positiveListener.invoke(dialog!!)
            dialog!!.dismiss()
        }

        dialog =
            AlertDialog.Builder(context).setView(view).create()
        dialog!!.show()
        return dialog
    }
}
