/*
 * Shows or hides the iv_back icon in a toolbar view. Hiding uses INVISIBLE, so the icon keeps its
 * layout space.
 */
package com.priririx.dapei.tool

import android.view.View
import android.widget.ImageView
import com.priririx.dapei.R

object ToolBarTools {
    fun initToolbar(
            toolbar: View,
            isBackVisibility: Boolean
    ) {
        val iv_back = toolbar.findViewById<ImageView>(R.id.iv_back)
        val visibility = if (isBackVisibility) View.VISIBLE else View.INVISIBLE
        iv_back.visibility = visibility
    }
}
