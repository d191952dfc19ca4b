/*
 * Shows a full-width share popup. The init block inflates the layout, makes it the content view,
 * and shows only the share groups named in enums. A tap on either share view sends the matching
 * integer code to the callback stored by setListener. Releasing a touch that reaches the content
 * view itself closes the popup.
 */
package tech.pririnor.common.widget

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

import androidx.constraintlayout.widget.Group

import tech.pririnor.common.R
import tech.pririnor.common.extension.show

class SharePopupWindow(context: Context,enums:List<ShareEnum> = listOf(ShareEnum.SESSION,ShareEnum.TIMELINE)) :
    PopupWindow(context) {
    private val view: View = LayoutInflater.from(context).inflate(R.layout.layout_share, null)
    private var listener: ((Int) -> Unit)? = null
    fun setListener(listener: (Int) -> Unit) { this.listener = listener }

    init {
        contentView = view
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isFocusable = true
        animationStyle = R.style.popWindowAnim
        // The background is a fully transparent colour drawable, so only the layout's own visuals
        // are seen.
        setBackgroundDrawable(ColorDrawable(0x00000000))
        view.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                // y is relative to the content view, so a release at y=40 on a view 300 high
                // dismisses it. The listener returns true, so the content view consumes every
                // touch it receives.
                if (event.y < view.height) {
                    dismiss()
                }
            }
            true
        }

        view.findViewById<View>(R.id.v_wechat_session).setOnClickListener {
            // listener may still be null; a tap before setListener is called does nothing.
            listener?.invoke(WECHAT_SESSION)
        }
        view.findViewById<View>(R.id.v_wechat_time_line).setOnClickListener {
            listener?.invoke(WECHAT_TIME_LINE)
        }
        // A group that is not listed keeps the visibility set in the layout, and a duplicate entry
        // just shows the same group again.
        enums.forEach {
            when(it){
                ShareEnum.SESSION ->{
                    view.findViewById<Group>(R.id.group_session).show()
                }
                ShareEnum.TIMELINE->{
                    view.findViewById<Group>(R.id.group_timeline).show()
                }
            }
        }

    }

    enum class ShareEnum(){
        SESSION,TIMELINE
    }

    object ShareMethodsEnumHelper{
        fun getShareMethodsEnum(position:Int):ShareEnum{
            // position is an ordinal: 0 gives SESSION, 1 gives TIMELINE, anything else throws
            // ArrayIndexOutOfBoundsException.
            return ShareEnum.values()[position]
        }
    }


    companion object{
        /**
         * The codes 0 and 1 match the ordinals of SESSION and TIMELINE, so getShareMethodsEnum
         * turns a click code back into its enum.
         */
        const val WECHAT_SESSION = 0
        const val WECHAT_TIME_LINE = 1
    }

}
