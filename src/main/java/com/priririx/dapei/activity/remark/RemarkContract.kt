/*
 * Defines what the remark view must provide: remark text, a count prompt, its activity, and input
 * and submit callbacks.
 */
package com.priririx.dapei.activity.remark

import android.app.Activity

/**
 * 备注页面
 */
interface RemarkContract {

    interface View {
        var remark: String
        fun getActivity(): Activity
        fun setCountPrompt(num: Int)
        fun setOnInputRemarkListener(body: (remark: String) -> Unit)
        fun setOnSubmitClickListener(body: () -> Unit)
    }

    interface Presenter {

    }

}
