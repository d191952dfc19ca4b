/*
 * Offsets grid items by column index, where the column is the position modulo spanCount.
 */
package com.priririx.dapei.view

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * 网格列表间距：rowSpace 为行与行之间的间距，columnSpace 为列与列之间的间距（单位 px）
 */
class GridDividerItemDecoration(
    private val rowSpace: Int,
    private val columnSpace: Int
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        // Any layout manager that is not a grid counts as one column.
        val spanCount = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1
        val column = position % spanCount
        // 每列分得相同的总宽度，列间距在相邻两列之间平分
        outRect.left = column * columnSpace / spanCount
        outRect.right = columnSpace - (column + 1) * columnSpace / spanCount
        // 第一行之上不留间距
        outRect.top = if (position >= spanCount) rowSpace else 0
        outRect.bottom = 0
    }
}
