/*
 * Shows a loading dialog with the transparent dialog style, closable by the back key or a touch
 * outside. A message set before the dialog is created is kept in the message field and put into
 * the TextView by onCreate; after that, setMessage writes to the TextView directly. showDialog
 * calls show and returns the same instance so calls can be chained.
 */
package tech.pririnor.common.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import tech.pririnor.common.R

/**
 * @Description  加载Dialog
 */
class ProgressDialog : Dialog {
    private var message = ""

    private var mView: View? = null

    constructor(context: Context) : super(context, R.style.DialogWindowTransparent)

    constructor(context: Context, message: String) : this(context) {
        this.message = message
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCancelable(true) //进度dialog,点击返回键dismiss
        setCanceledOnTouchOutside(true) //触摸屏幕任意处加载框消失
        val inflater = LayoutInflater.from(context)
        mView = inflater.inflate(R.layout.common_dialog_loading, null)
        // An empty message leaves the text the layout already has.
        if (message.isNotEmpty()) mView!!.findViewById<TextView>(R.id.tvLoading).text = message
        setContentView(mView!!)
    }

    fun setMessage(message: String) {
        // mView stays null until onCreate inflates the layout, so until then the text is only
        // stored.
        if (mView != null) {
            mView!!.findViewById<TextView>(R.id.tvLoading).text = message
        } else {
            this.message = message
        }
    }

    fun showDialog(): ProgressDialog{
        this.show()
        return this
    }

}
