/*
 * Drags its view inside the parent once the finger passes the touch slop; otherwise the gesture
 * ends as a click. The down point tests the slop, the last point gives each move's delta, and
 * isMoved decides between drag and click at ACTION_UP.
 */
package com.priririx.dapei.view

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

/**
 * 可拖动的悬浮按钮：手指拖动时跟随移动（不超出父布局），未拖动时按点击处理
 */
class OnTouchListenerForMove : View.OnTouchListener {

    private var downRawX = 0f
    private var downRawY = 0f
    private var lastRawX = 0f
    private var lastRawY = 0f
    private var isMoved = false

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downRawX = event.rawX
                downRawY = event.rawY
                lastRawX = event.rawX
                lastRawY = event.rawY
                isMoved = false
                v.isPressed = true
            }
            MotionEvent.ACTION_MOVE -> {
                val touchSlop = ViewConfiguration.get(v.context).scaledTouchSlop
                // The slop is measured from the down point. Because lastRaw updates on every move,
                // crossing the slop does not make the view jump by the distance already travelled.
                if (!isMoved && (Math.abs(event.rawX - downRawX) > touchSlop || Math.abs(event.rawY - downRawY) > touchSlop)) {
                    isMoved = true
                    v.isPressed = false
                }
                if (isMoved) {
                    moveBy(v, event.rawX - lastRawX, event.rawY - lastRawY)
                }
                lastRawX = event.rawX
                lastRawY = event.rawY
            }
            MotionEvent.ACTION_UP -> {
                v.isPressed = false
                if (!isMoved) v.performClick()
            }
            MotionEvent.ACTION_CANCEL -> v.isPressed = false
        }
        // Consumes every event, so the view's click listener runs only through performClick at
        // ACTION_UP.
        return true
    }

    /**
     * 平移 dx、dy，限制在父布局范围内
     */
    private fun moveBy(v: View, dx: Float, dy: Float) {
        val parent = v.parent as? View
        var x = v.x + dx
        var y = v.y + dy
        if (parent != null) {
            // Example: a 1080 px parent and a 200 px view give x from 0 to 880; a view wider than
            // its parent stays at 0.
            x = x.coerceIn(0f, (parent.width - v.width).coerceAtLeast(0).toFloat())
            y = y.coerceIn(0f, (parent.height - v.height).coerceAtLeast(0).toFloat())
        }
        v.x = x
        v.y = y
    }
}
