/*
 * Fills the remark view from the "remark" extra and keeps the character-count prompt in step with
 * typing. On submit, it returns the text as an OK result and closes the activity.
 */
package com.priririx.dapei.activity.remark

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import tech.pririnor.common.base.BasePresenter

/**
 * 备注页面
 */
class RemarkPresenter(private val view: RemarkContract.View) : BasePresenter(), RemarkContract.Presenter {

    override fun init(bundle: Bundle) {
        // Defaults to an empty string, so the prompt starts at 0 when no extra is passed.
        val remark = bundle.getString("remark", "")
        setRemark(remark)
    }

    private fun setRemark(remark: String) {
        view.remark = remark
        view.setCountPrompt(remark.length)
    }

    override fun initView() {
        view.setOnSubmitClickListener {
            val intent = Intent().apply {
                putExtra("remark", view.remark)
            }
            view.getActivity().apply {
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
        view.setOnInputRemarkListener {
            view.setCountPrompt(it.length)
        }
    }

}
