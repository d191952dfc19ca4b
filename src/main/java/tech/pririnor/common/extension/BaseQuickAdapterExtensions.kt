/*
 * Helpers for BaseViewHolder that fill a text view, load an image or attach a nested RecyclerView
 * by view id. The text and image helpers skip null input and leave the view as it was.
 */
package tech.pririnor.common.extension

import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import tech.pririnor.common.util.ImageUtils

/**
 * 填充文本
 */

fun BaseViewHolder.setTextX(viewId: Int, text: String?) {
    // A null text leaves the previous value in place, which a recycled holder may still show.
    text?.let { setText(viewId, it) }
}

/**
 * 填充图片
 */
fun BaseViewHolder.loadImage(imageViewResId: Int, imgUrl: String?) {
    imgUrl?.let {
        // Loading goes through ImageUtils with the ImageView looked up by id.
        ImageUtils.load(it, getView<ImageView>(imageViewResId))
    }
}

/**
 * 填充Recycler
 */
fun <T, K : BaseViewHolder> BaseViewHolder.setRecyclerView(
    rcvResId: Int,
    layoutManager: RecyclerView.LayoutManager,
    adapter: BaseQuickAdapter<T, K>
) {
    // The layout manager is set before the adapter, so the list knows how to lay out items when
    // the adapter is attached.
    val rcv = getView<RecyclerView>(rcvResId)
    rcv.layoutManager = layoutManager
    rcv.adapter = adapter
}
