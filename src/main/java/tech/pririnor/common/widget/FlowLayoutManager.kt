package tech.pririnor.common.widget

import android.graphics.Rect
import android.util.SparseArray
import androidx.recyclerview.widget.RecyclerView

/**
 * Flow layout for RecyclerView: items are placed left to right and wrap to a new row when the next
 * one no longer fits the width; each row is as tall as its tallest item. Item decorations are
 * included in the measured sizes, so dividers give gaps between items and rows. Scrolls
 * vertically when the rows are taller than the view; with wrap_content height it grows to fit.
 */
class FlowLayoutManager : RecyclerView.LayoutManager() {

    /**
     * Each item's frame in content coordinates (unscrolled), decorations and margins included.
     */
    private val itemFrames = SparseArray<Rect>()

    private var verticalScrollOffset = 0

    private var totalHeight = 0

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
        return RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.WRAP_CONTENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )
    }

    override fun isAutoMeasureEnabled(): Boolean = true

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        if (itemCount == 0) {
            detachAndScrapAttachedViews(recycler)
            itemFrames.clear()
            verticalScrollOffset = 0
            totalHeight = 0
            return
        }
        if (state.isPreLayout) return
        detachAndScrapAttachedViews(recycler)
        itemFrames.clear()

        val left = paddingLeft
        val right = width - paddingRight
        var x = left
        var y = paddingTop
        var rowHeight = 0
        for (i in 0 until itemCount) {
            val child = recycler.getViewForPosition(i)
            addView(child)
            measureChildWithMargins(child, 0, 0)
            val lp = child.layoutParams as RecyclerView.LayoutParams
            val childWidth = getDecoratedMeasuredWidth(child) + lp.leftMargin + lp.rightMargin
            val childHeight = getDecoratedMeasuredHeight(child) + lp.topMargin + lp.bottomMargin
            // Wraps unless the item is the first of its row, so an over-wide item still gets a row.
            if (x + childWidth > right && x > left) {
                x = left
                y += rowHeight
                rowHeight = 0
            }
            itemFrames.put(i, Rect(x, y, x + childWidth, y + childHeight))
            x += childWidth
            rowHeight = maxOf(rowHeight, childHeight)
        }
        totalHeight = y + rowHeight + paddingBottom
        detachAndScrapAttachedViews(recycler)

        verticalScrollOffset = verticalScrollOffset.coerceIn(0, maxScrollOffset())
        fill(recycler)
    }

    private fun maxScrollOffset(): Int = maxOf(0, totalHeight - height)

    /**
     * Lays out the items whose frames cross the visible area, recycling the rest.
     */
    private fun fill(recycler: RecyclerView.Recycler) {
        detachAndScrapAttachedViews(recycler)
        val top = verticalScrollOffset
        val bottom = verticalScrollOffset + height
        for (i in 0 until itemCount) {
            val frame = itemFrames[i] ?: continue
            // Before the first measure height is 0: every item is laid out so auto-measure sees
            // the full content.
            if (height > 0 && (frame.bottom <= top || frame.top >= bottom)) continue
            val child = recycler.getViewForPosition(i)
            addView(child)
            measureChildWithMargins(child, 0, 0)
            layoutDecoratedWithMargins(
                child,
                frame.left,
                frame.top - verticalScrollOffset,
                frame.right,
                frame.bottom - verticalScrollOffset
            )
        }
        // Views still scrapped are no longer visible.
        recycler.scrapList.toList().forEach { recycler.recycleView(it.itemView) }
    }

    override fun canScrollVertically(): Boolean = true

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        if (childCount == 0 || dy == 0) return 0
        val target = (verticalScrollOffset + dy).coerceIn(0, maxScrollOffset())
        val consumed = target - verticalScrollOffset
        if (consumed == 0) return 0
        verticalScrollOffset = target
        offsetChildrenVertical(-consumed)
        fill(recycler)
        return consumed
    }

    override fun computeVerticalScrollOffset(state: RecyclerView.State): Int = verticalScrollOffset

    override fun computeVerticalScrollRange(state: RecyclerView.State): Int = totalHeight

    override fun computeVerticalScrollExtent(state: RecyclerView.State): Int = height
}
