/*
 * Screen where the user writes feedback and sends it. A text watcher switches the submit button
 * between a green clickable state (canSubmit) and a grey unclickable one (cannotSubmit). A tap
 * greys the button, hands the trimmed text to FeedBackModel and observes the reply on the main
 * thread. The reply's message is toasted, and the field is cleared only on a success code. Errors
 * are only logged. The watcher and the submit flow share no field; they only share the button's
 * look and clickability.
 */
package com.priririx.dapei.activity.feedback

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.priririx.dapei.R
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import tech.pririnor.common.base.BaseActivity
import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.base.IBasePresenter
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.extension.hide
import tech.pririnor.common.extension.setOnClickListener
import tech.pririnor.common.extension.show
import tech.pririnor.common.util.LogUtils
import tech.pririnor.common.util.WidgetUtils

class FeedBackActivity : BaseActivity<IBasePresenter>() {
    private val model = FeedBackModel()

    override fun setContentViewResId(): Int {
        return R.layout.activity_feed_back
    }

    override fun obtainPresenter(): BasePresenter? {
        // 使用空Presenter
        return null
    }

    override fun initView() {
        initToolbar()
        initEditText()
        initSubmitButton()
    }

    private fun initToolbar() {
        val toolbar: ConstraintLayout = findViewById(R.id.toolbar)
        toolbar.findViewById<View>(R.id.iv_back).setOnClickListener(1000L) {
            finish()
        }

        toolbar.findViewById<TextView>(R.id.tv_title).apply {
            text = getString(R.string.feedback)
            show()
        }

        toolbar.findViewById<View>(R.id.iv_search).hide()
    }

    /**
     * Trimmed, so text of only spaces or newlines counts as empty for the button state and for
     * what is sent; for example "  hi \n" is sent as "hi".
     */
    private fun getFeedback(): String {
        return findViewById<EditText>(R.id.et_feedback).text.trim().toString()
    }

    private fun initEditText() {
        findViewById<EditText>(R.id.et_feedback).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // The state is decided by re-reading and trimming the field through getFeedback,
                // not by looking at s, so whitespace-only input keeps the button grey.
                if (s == null) return
                if (getFeedback().isNotEmpty()) {
                    canSubmit()
                } else {
                    cannotSubmit()
                }
            }

        })
    }

    private fun canSubmit() {
        findViewById<TextView>(R.id.tv_submit).apply {
            setTextColor(WidgetUtils.getColor(this@FeedBackActivity,R.color.white))
            setBackgroundResource(R.drawable.shape_corners_25_solid_green)
        }
        findViewById<TextView>(R.id.tv_submit).apply {
            // Clickability is what blocks taps; the colour and background set above are only the
            // visual cue.
            isClickable = true
        }
    }

    private fun cannotSubmit() {
        findViewById<TextView>(R.id.tv_submit).apply {
            setTextColor(WidgetUtils.getColor(this@FeedBackActivity,R.color.gray90))
            setBackgroundResource(R.drawable.shape_corners_25_solid_gray)
        }
        findViewById<TextView>(R.id.tv_submit).apply {
            // With clickable off, touch events no longer produce a click, so the submit listener
            // cannot fire until canSubmit runs again.
            isClickable = false
        }
    }

    /**
     * setText fires the text watcher, which sees empty text and calls cannotSubmit.
     */
    private fun clearEditText() {
        findViewById<EditText>(R.id.et_feedback).setText("")
    }

    private fun initSubmitButton() {
        findViewById<TextView>(R.id.tv_submit).setOnClickListener(1000L) {
            // Greyed out before the request so a second tap cannot send again while it is pending.
            // doOnComplete turns it back on while text is left.
            cannotSubmit()
            model.submitFeedback(this@FeedBackActivity, getFeedback())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete {
                    // onNext runs before onComplete, so after a successful clear the field is
                    // empty and the button stays grey. On an error, onComplete never runs, so the
                    // button stays grey until the user edits the text.
                    if (getFeedback().isNotEmpty()) canSubmit()
                }
                .subscribe({ bean ->
                    bean?.message ?: return@subscribe
                    toast(bean.message!!)

                    // This line is reached only if the reply carries a message; a reply without
                    // one returns early and skips both the toast and the clear.
                    if (bean.code == ResponseBean.SUCCESS) clearEditText()
                }, { e ->
                    LogUtils.loge(e.message)
                })
        }
    }


}
