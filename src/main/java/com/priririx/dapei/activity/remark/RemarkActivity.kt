package com.priririx.dapei.activity.remark

import com.priririx.dapei.R
import kotlinx.android.synthetic.main.activity_remark.*
import tech.pririnor.common.base.BaseActivity
import tech.pririnor.common.extension.afterTextChanged
import tech.pririnor.common.extension.setOnClickListener

/**
 * 备注页面
 * The remark comes in through the "data" bundle under "remark" and goes back as the "remark" extra.
 * Input is capped at R.integer.remarkMaxLength characters, and the prompt shows "count/limit".
 */
class RemarkActivity : BaseActivity<RemarkContract.Presenter>(), RemarkContract.View {

    override fun obtainPresenter(): RemarkContract.Presenter {
        return RemarkPresenter(this)
    }

    override fun setContentViewResId(): Int = R.layout.activity_remark

    override var remark: String
        get() = et_remark.text.toString()
        set(value) {
            et_remark.setText(value)
            et_remark.setSelection(et_remark.text.length)
        }

    override fun setCountPrompt(num: Int) {
        tv_count.text = getString(R.string.remarkCountPrompt, num, resources.getInteger(R.integer.remarkMaxLength))
    }

    override fun setOnInputRemarkListener(body: (remark: String) -> Unit) {
        et_remark.afterTextChanged(body)
    }

    override fun setOnSubmitClickListener(body: () -> Unit) {
        tv_submit.setOnClickListener(1000L) { body() }
    }
}
