/*
 * Shows a scroll-to-top view once a NestedScrollView scrolls past 500 px and slides it away when
 * the scroll returns above that point. Tapping the view jumps the scroll to the top. The in/out
 * state and both animations live in the object, so every view passed to initScrollTop shares them,
 * and each animation is built on first use. Starting one animation cancels the other if it has
 * started, so a quick reversal does not leave both running.
 */
package tech.pririnor.common.util

import android.view.View
import android.view.animation.AnticipateInterpolator
import android.view.animation.OvershootInterpolator
import android.view.animation.TranslateAnimation
import androidx.core.widget.NestedScrollView

object ScrollTopUtils {
    private const val IN = 0
    private const val OUT = 1
    private const val visitTopHeight: Int = 500
    /**
     * Starts at OUT, so the first scroll past the threshold plays the slide-in; the listener flips
     * it only when the state changes, so each crossing animates once.
     */
    private var status = OUT
    private var inTranslateAnimation: TranslateAnimation? = null
    private var outTranslateAnimation: TranslateAnimation? = null

    fun initScrollTop(scrollView: NestedScrollView, scrollTopView: View) {
        scrollTopView.setOnClickListener {
            scrollTop(scrollView)
        }
        // Example: scrollY 600 with status OUT makes the view VISIBLE if it was GONE, slides it in
        // and sets IN; scrolling on to 700 does nothing until scrollY drops to 500 or below.
        scrollView.setOnScrollChangeListener { _: NestedScrollView?, _: Int, scrollY: Int, _: Int, _: Int ->
            if (scrollY > visitTopHeight) {
                // Only GONE is changed here; the slide-out never hides the view and relies on
                // fillAfter to keep it shifted down.
                if (scrollTopView.visibility == View.GONE) {
                    scrollTopView.visibility = View.VISIBLE
                }
                if (status == OUT) {
                    startInAnimation(scrollTopView)
                    status = IN
                }
            } else {
                if (status == IN) {
                    startOutAnimation(scrollTopView)
                    status = OUT
                }
            }
        }
    }

    private fun scrollTop(scrollView: NestedScrollView) {
        // Jumps without smooth scrolling; the resulting scroll change still reaches the listener,
        // which plays the slide-out.
        scrollView.scrollTo(0, 0)
    }

    private fun initInAnimation(scrollTopView: View) {
        val slideDistance = WidgetUtils.dp2px(scrollTopView.context, 44f)
        // The view starts 44 dp below its resting place and overshoots slightly as it arrives.
        inTranslateAnimation = TranslateAnimation(0f, 0f, slideDistance, 0f)
        inTranslateAnimation?.duration = 200L
        inTranslateAnimation?.interpolator = OvershootInterpolator()
    }

    private fun startInAnimation(scrollTopView: View) {
        if (inTranslateAnimation == null) {
            initInAnimation(scrollTopView)
        }
        if (outTranslateAnimation?.hasStarted() == true) {
            outTranslateAnimation?.cancel()
        }
        scrollTopView.startAnimation(inTranslateAnimation)
    }

    private fun initOutAnimation(scrollTopView: View) {
        // The distance is the view height read when this animation is first built, and it is
        // reused on later runs.
        outTranslateAnimation = TranslateAnimation(0f, 0f, 0f, scrollTopView.height.toFloat())
        outTranslateAnimation?.duration = 200L
        // Keeps the view shifted down after the animation ends, since it stays VISIBLE.
        outTranslateAnimation?.fillAfter = true
        outTranslateAnimation?.interpolator = AnticipateInterpolator()
    }

    private fun startOutAnimation(scrollTopView: View) {
        if (outTranslateAnimation == null) {
            initOutAnimation(scrollTopView)
        }
        if (inTranslateAnimation?.hasStarted() == true) {
            inTranslateAnimation?.cancel()
        }
        scrollTopView.startAnimation(outTranslateAnimation)
    }
}
