/*
 * Shows a sale campaign screen. The activity code from the launching intent is used to fetch
 * campaign data, which sets the page background, status bar style and icons, top banner and
 * product list. initView must install the list adapter before initData's result arrives, because
 * the result handler casts rcv.adapter to Adapter. The same handler stores the share title, text,
 * URL and first product image in fields that onShare later reads to build a WeChat share. Each
 * product row gets a status label chosen by comparing the current time with that item's campaign
 * window.
 */
package com.priririx.dapei.activity.saleactivity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.Gravity

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.priririx.dapei.R
import com.priririx.dapei.activity.gooddetail.GoodsDetailsActivity
import com.priririx.dapei.bean.dto.HomeRecommendProductDTO
import com.priririx.dapei.common.ShareUtils
import com.priririx.dapei.common.UserModel

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.Date

import kotlinx.android.synthetic.main.activity_sale.*
import kotlinx.android.synthetic.main.layout_activity_product_item.view.*

import tech.pririnor.common.base.BaseActivity
import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.extension.load
import tech.pririnor.common.extension.setOnClickListener
import tech.pririnor.common.extension.setThru
import tech.pririnor.common.helper.Live
import tech.pririnor.common.helper.SimpleDateFormatHelper
import tech.pririnor.common.util.BarUtils
import tech.pririnor.common.util.WidgetUtils
import tech.pririnor.common.widget.SharePopupWindow

class SaleActivity : BaseActivity<BasePresenter>() {

    override fun setContentViewResId(): Int {
        return R.layout.activity_sale
    }

    /**
     * No presenter is supplied; data is loaded directly through ActivityModel.
     */
    override fun obtainPresenter(): BasePresenter? {
        return null
    }

    companion object {

        const val ACTIVITY_CODE = "activityCode"

        /**
         * The code is stored under ACTIVITY_CODE, which initData reads back; if it is missing, the
         * screen closes at once.
         */
        fun startActivity(context: Context, activityCode: String) {
            val intent = Intent(context, SaleActivity::class.java)
            intent.putExtra(ACTIVITY_CODE, activityCode)
            context.startActivity(intent)
        }
    }

    private val model = ActivityModel()

    /**
     * These share fields stay null until the data subscription delivers. onShare returns early
     * while productImage is null and skips sharing while shareUrl is null.
     */
    private var shareUrl: String? = null
    private var shareContent: String? = null
    private var shareTitle: String? = null
    private var productImage: String? = null


    override fun initData() {
        val activityCode = intent.getStringExtra(ACTIVITY_CODE)
        // Without a code there is nothing to load, so a toast is shown and the screen finishes
        // before any request is made.
        if (activityCode == null) {
            toast("活动关闭")
            finish()
            return
        }

        // Only responses whose code equals ResponseBean.SUCCESS and whose data is non-null reach
        // subscribe. The lifecycle binding ties the stream to this activity, and results are
        // handled on the main thread because they touch views.
        model.getData(activityCode)
            .observeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(Live.bindLifecycle(this))
            .filter { it.code == ResponseBean.SUCCESS }
            .filter { it.data != null }
            .map { it.data!! }
            .subscribe {
                shareUrl = it?.shareUrl
                shareContent = it?.shareContent
                shareTitle = it?.shareTitle

                it?.backgroundColor?.let {
                    // The server value has no leading hash, so one is prepended: FF6600 becomes
                    // #FF6600 for Color.parseColor.
                    root.setBackgroundColor(Color.parseColor("#${it}"))
                }
                it?.statusBar?.let {
                    // A value of 1 means a light status bar, which needs the black back and share
                    // icons for contrast. Any other value uses the light icons.
                    val isLightMode = it == 1
                    BarUtils.setStatusBarLightMode(this, isLightMode)
                    if (isLightMode) {
                        iv_back.setImageResource(R.drawable.common_back_black)
                        ivShare.setImageResource(R.drawable.share_black)
                    } else {
                        iv_back.setImageResource(R.drawable.common_back)
                        ivShare.setImageResource(R.drawable.share_white)
                    }
                }

                setBanner(it)

                // This cast relies on initView having already set an Adapter on rcv.
                val adapter = rcv.adapter as Adapter
                it?.list?.let { data ->
                    if (data.isNotEmpty()) {
                        // The first product's image becomes the share thumbnail.
                        productImage = data.first().image
                    }
                    adapter.replaceData(data)
                }
            }

    }

    private fun setBanner(data: ActivityModel.ActivityDTO?) {
        val banners = data?.banner
        // Only the first banner's image is shown. A null or empty list leaves ivTop unchanged.
        if (banners != null && banners.isNotEmpty()) {
            val url = banners.first().ad_image
            ivTop.load(url)
        }
    }

    override fun initView() {
        // The popup reports the chosen share target as an Int. onShare compares it with
        // SharePopupWindow.WECHAT_TIME_LINE.
        ivShare.setOnClickListener(1000) {
            val pop = SharePopupWindow(this)
            pop.setListener {
                pop.dismiss()
                onShare(it)
            }
            pop.showAtLocation(root, Gravity.BOTTOM, 0, 0)
        }

        rcv.layoutManager = LinearLayoutManager(rcv.context, RecyclerView.VERTICAL, false)
        val adapter = Adapter()
        adapter.openLoadAnimation()
        rcv.adapter = adapter
        // The shape_height_10 drawable is used as the gap between product rows.
        val decoration = DividerItemDecoration(rcv.context, DividerItemDecoration.VERTICAL);
        decoration.setDrawable(WidgetUtils.getDrawable(rcv.context, R.drawable.shape_height_10))
        rcv.addItemDecoration(decoration)
    }


    class Adapter : BaseQuickAdapter<HomeRecommendProductDTO, BaseViewHolder>(R.layout.layout_activity_product_item) {

        override fun convert(helper: BaseViewHolder, item: HomeRecommendProductDTO) {
            val itemView = helper.itemView
            itemView.ivProductImage.load(item.image)
            itemView.tvProductName.text = item.name ?: ""
            itemView.tvPriceActivity.text = item.activity_price ?: ""
            itemView.tvPrice.text = "￥${item.price}"
            itemView.tvPrice.setThru()
            // 时间
            val current = System.currentTimeMillis()
            // Campaign times arrive in seconds and are converted to milliseconds. A missing value
            // becomes 0.
            val from = item.activity_from?.times(1000) ?: 0
            val to = item.activity_to?.times(1000) ?: 0

            // The three checks run in order, and later matches overwrite earlier ones. With from
            // at 1,000,000 and to at 2,000,000, a current time of 1,500,000 shows 进行中. At exactly
            // to, both the second and third checks match, and the ended label wins. A missing
            // activity_to makes to 0, so the ended label always applies.
            if (current < from) {
                itemView.tvTime.setBackgroundResource(R.drawable.shape_corners_10_solid_orange)
                // activity_from is non-null here: a null value gives from 0, and the current time
                // is never below 0.
                itemView.tvTime.text = "${SimpleDateFormatHelper.mdHHmm.format(Date(item.activity_from!! * 1000))}开抢"
            }
            if (from <= current && current <= to) {
                itemView.tvTime.setBackgroundResource(R.drawable.shape_corners_10_solid_blue)
                itemView.tvTime.text = "进行中"
            }
            if (current >= to) {
                itemView.tvTime.setBackgroundResource(R.drawable.shape_corners_10_solid_gray_99)
                itemView.tvTime.text = "活动已结束"
            }

            itemView.setOnClickListener {
                // Rows without a product id ignore clicks.
                item.product_id ?: return@setOnClickListener
                GoodsDetailsActivity.startActivity(itemView.context, item.product_id!!)
            }
        }

    }


    /**
     * Loads the product image as a 200 by 200 bitmap with Glide's blocking get, so the work runs
     * on a computation thread. The bitmap is passed to ShareUtils, with the user's invite code
     * appended to the share URL as a query parameter. If position equals WECHAT_TIME_LINE, the
     * share goes to the timeline rather than a chat. Load errors reach the second callback and are
     * printed.
     */
    @SuppressLint("CheckResult")
    fun onShare(position: Int) {
        productImage ?: return

        Observable.just(0)
            .subscribeOn(Schedulers.computation())
            .map {
                Glide.with(this)
                    .asBitmap()
                    .load(productImage ?: R.mipmap.ic_launcher)
                    .submit(200, 200)
                    .get()
            }
            .subscribe({
                shareUrl ?: return@subscribe
                ShareUtils.shareToWeChat(
                    "${shareUrl}?vite_cvite_c=${UserModel.inviteCode}", shareTitle.toString(),
                    shareContent.toString(),
                    it,
                    position == SharePopupWindow.WECHAT_TIME_LINE
                )
            }, {
                (it as java.lang.Throwable).printStackTrace()
            })
    }


}
