package com.priririx.dapei.helper

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView

import com.priririx.dapei.R

import tech.pririnor.common.util.LogUtils

/**
 * 保证只有一个dialog对象
 */
object DapeiOpenLocationPermissionDialog {

    /**
     * Holds the dialog that is currently shown; it is cleared by the dismiss listener.
     */
    private var dialog: Dialog? = null

    fun showOpenLocationPermissionDialog(
        context: Context,
        title: String,
        content: String,
        positiveButton: String,
        negativeButton: String,
        positiveListener: (Dialog) -> Unit,
        negativeListener: (Dialog) -> Unit
    ): Dialog? {

        // While a dialog is held, later calls only log and return null instead of showing a second
        // one, so callers must handle null.
        if (dialog != null) {
            LogUtils.logi("OpenLocationPermissionDialog opened already, cannot reopened")
            return null
        }

        val view =
            LayoutInflater.from(context).inflate(R.layout.dialog_open_location_permission, null)
        view.findViewById<TextView>(R.id.tvTitle).text = title
        view.findViewById<TextView>(R.id.tvContent).text = content
        view.findViewById<TextView>(R.id.tvNegative).text = negativeButton
        view.findViewById<TextView>(R.id.tvPositive).text = positiveButton

        view.findViewById<TextView>(R.id.tvNegative).setOnClickListener {
            // The field is assigned before show(), so it is set by the time a button can be
            // clicked.
            negativeListener.invoke(dialog!!)
            dialog?.dismiss()
        }

        view.findViewById<TextView>(R.id.tvPositive).setOnClickListener {
            positiveListener.invoke(dialog!!)
            dialog?.dismiss()
        }

        dialog =
            AlertDialog.Builder(context).setView(view).create()
        // Dismissing (a button, the back key or an outside touch) clears the field so a later call
        // can show the dialog again.
        dialog?.setOnDismissListener {
            dialog = null
            LogUtils.logi("OpenLocationPermissionDialog dismissed")
        }
        dialog?.show()
        return dialog
    }
}
