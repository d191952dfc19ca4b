/*
 * Shows a dialog with a title, a scrolling list of strings and two buttons. Tapping a row hands
 * the caller the dialog and that row's position, without dismissing the dialog. Each button runs
 * its listener and then dismisses. The dialog is created before the list adapter so the adapter
 * can pass it to the row callback.
 */
package com.priririx.dapei.helper

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import com.priririx.dapei.R

import tech.pririnor.common.extension.setOnClickListener

object DapeiSelectDialogHelper {
    fun showSelectDialog(
        context: Context,
        title: String,
        content: List<String>,
        onAddressSelectListener: (dialog: Dialog, index: Int) -> Unit,
        positiveButton: String,
        negativeButton: String,
        positiveListener: (Dialog) -> Unit,
        negativeListener: (Dialog) -> Unit
    ): Dialog {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_select_address, null)
        // The transparent window style lets the inflated layout supply the visible background.
        val dialog: AlertDialog =
            AlertDialog.Builder(context, R.style.DialogWindowTransparent).setView(view).create()

        view.findViewById<TextView>(R.id.tvTitle).text = title

        view.findViewById<RecyclerView>(R.id.rcv).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = Adapter(dialog = dialog, content = content,
                    onAddressSelectListener = onAddressSelectListener)
        }

        view.findViewById<TextView>(R.id.tvNegative).text = negativeButton
        view.findViewById<TextView>(R.id.tvPositive).text = positiveButton

        view.findViewById<TextView>(R.id.tvNegative).setOnClickListener {
            negativeListener.invoke(dialog)
            dialog.dismiss()
        }

        view.findViewById<TextView>(R.id.tvPositive).setOnClickListener {
            positiveListener.invoke(dialog)
            dialog.dismiss()
        }

        dialog.show()

        // This runs after layout, so the view has its measured size, and it sizes the window to
        // that width and height.
        view.post {
            dialog.window?.setLayout(view.width, view.height)
        }

        return dialog
    }

    class Adapter(val dialog: Dialog?, content: List<String>,
            val onAddressSelectListener: (dialog: Dialog, index: Int) -> Unit) :
            BaseQuickAdapter<String, BaseViewHolder>(
                    R.layout.layout_select_address_dialog_item, content) {

        override fun convert(helper: BaseViewHolder, item: String) {
            helper.itemView.apply {
                findViewById<TextView>(R.id.tvLocation).text = item

                setOnClickListener(1000L) {
                    // adapterPosition is read at click time, so it follows the row's current place
                    // in the list, and RecyclerView reports -1 when the row has no position.
                    onAddressSelectListener.invoke(dialog!!, helper.adapterPosition)
                }
            }
        }
    }
}
