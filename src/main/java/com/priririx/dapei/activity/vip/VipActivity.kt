/*
 * Shows the VIP purchase screen: it loads the VIP card list through VipActivityModel, shows the
 * first card's price and optional strikethrough price in both the inline and the bottom pay areas,
 * and opens SelectPayWayActivity when either pay area is tapped. vipCard is the state shared
 * between the network callback and the click handlers; it stays null until the first successful
 * response arrives. A scroll listener shows the bottom pay bar only after the inline pay button
 * has scrolled past the top.
 */
package com.priririx.dapei.activity.vip

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.priririx.dapei.R
import com.priririx.dapei.activity.selectpayway.SelectPayWayActivity
import com.priririx.dapei.bean.dto.VipCardsDto

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import tech.pririnor.common.extension.gone
import tech.pririnor.common.extension.setOnClickListenerEx
import tech.pririnor.common.extension.setThru
import tech.pririnor.common.extension.show
import tech.pririnor.common.extension.toast
import tech.pririnor.common.util.WidgetUtils

class VipActivity : AppCompatActivity() {

    companion object {
        private const val IS_VIP = "isVip"
        private const val NICKNAME = "nickname"
        private const val AVATAR = "avatar"
        private const val EXPIRE = "expire"

        /**
         * Puts only the VIP flag, plus the nickname when one is given, into the intent.
         */
        fun startActivity(
            context: Context,
            isVip: Boolean = false,
            nickname: String? = null
        ) {
            val intent = Intent(context, VipActivity::class.java)
            intent.putExtra(IS_VIP, isVip)
            if (nickname != null) {
                intent.putExtra(NICKNAME, nickname)
            }
            context.startActivity(intent)
        }

        /// 直接传入信息
        fun start(
            context: Context,
            avatar: String?,
            nickname: String?,
            expire: Long?,
        ) {
            val intent = Intent(context, VipActivity::class.java)
            // A missing expiry counts as 0, so the flag is true only for a future timestamp; for
            // example, an expiry one hour ahead gives true and null gives false.
            intent.putExtra(IS_VIP, (expire ?: 0L) > System.currentTimeMillis())
            // Avatar and nickname go into the intent only when an expiry is given, so a null
            // expiry also drops them.
            if (expire != null) {
                intent.putExtra(EXPIRE, expire)
                intent.putExtra(AVATAR, avatar)
                intent.putExtra(NICKNAME, nickname)
            }
            context.startActivity(intent)
        }
    }

    private val model = VipActivityModel()

    /**
     * Stays null until initVipCard receives a successful response; toSelectPayment checks it
     * before using it.
     */
    private var vipCard: VipCardsDto.VipCard? = null

    /**
     * Each lazy value reads the launching intent on first access, with false, null or 0 as the
     * defaults for missing extras.
     */
    private val isVip: Boolean by lazy {
        intent.getBooleanExtra(IS_VIP, false)
    }
    private val nickname: String? by lazy {
        intent.getStringExtra(NICKNAME)
    }
    private val avatar: String? by lazy {
        intent.getStringExtra(AVATAR)
    }
    private val expire: Long by lazy {
        intent.getLongExtra(EXPIRE, 0L)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vip)

        initView()
        initData()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListenerEx {
            finish()
        }
        findViewById<View>(R.id.space_pay_button).setOnClickListenerEx {
            toSelectPayment(it.context)
        }
        findViewById<ConstraintLayout>(R.id.layout_pay_button_bottom).setOnClickListenerEx {
            toSelectPayment(it.context)
        }

        // 根据支付按钮位置 显示或隐藏底部按钮
        findViewById<View>(R.id.v_pay_button_left).post {
            val payButtonY = findViewById<View>(R.id.v_pay_button_left).y
            findViewById<ScrollView>(R.id.scrollView).viewTreeObserver.addOnScrollChangedListener {
                // y is the button's offset within its parent; with y at 600, a scrollY of 601
                // shows the bar and 600 or less hides it.
                if (findViewById<ScrollView>(R.id.scrollView).scrollY > payButtonY) {
                    findViewById<ConstraintLayout>(R.id.layout_pay_button_bottom).show()

                } else {
                    findViewById<ConstraintLayout>(R.id.layout_pay_button_bottom).gone()

                }
            }
        }


        val adapter = Adapter()
        findViewById<RecyclerView>(R.id.rcv_vip_welfare_0_content).adapter = adapter
        findViewById<RecyclerView>(R.id.rcv_vip_welfare_0_content).layoutManager =
            LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)

        findViewById<RecyclerView>(R.id.rcv_vip_welfare_0_content).addItemDecoration(
            DividerItemDecoration(this, DividerItemDecoration.HORIZONTAL).apply {
                setDrawable(WidgetUtils.getDrawable(this@VipActivity, R.drawable.shape_width_10))
            }
        )
        // Fills the list with 31 placeholder zeros; since convert binds nothing, each row shows
        // the item layout unchanged.
        adapter.setNewData(ArrayList<Int>().apply {
            repeat(31) { this.add(0) }
        })
    }

    private fun toSelectPayment(context: Context) {
        if (vipCard == null) {
            this.toast("稍后再试")
            return
        }
        // Uses the card's price and id, which exist only once initVipCard has stored a card.
        SelectPayWayActivity.startVip(
            context,
            vipCard!!.price,
            vipCard!!.id,
            1
        )
    }

    private fun initData() {
        initVipCard()
    }

    private fun initVipCard() {
        // Results are handled on the main thread because the callbacks touch views and show
        // toasts.
        model.getVipCards().observeOn(AndroidSchedulers.mainThread())
            .filter {
                // A failed response shows the server message or a fallback text, and filter then
                // drops it, so vipCard stays unset.
                if (!it.isSuccess) {
                    this.toast(it.message ?: "获取会员卡失败, 请联系客服")
                }
                it.isSuccess
            }.subscribe {
                // Only the first card in the returned list is used.
                vipCard = it.data!!.vipCards.first()
                vipCard!!.let { card -> setVipCard(card.price, card.strikethroughPrice) }
            }
    }

    private fun setVipCard(price: String, strikePrice: String?) {
        findViewById<TextView>(R.id.tv_vip_card_price).text = price
        findViewById<TextView>(R.id.tv_vip_card_price_bottom).text = price

        if (strikePrice == null) {
            findViewById<TextView>(R.id.tv_vip_card_price_strike).gone()
            findViewById<TextView>(R.id.tv_vip_card_price_strike_bottom).gone()

        } else {
            findViewById<TextView>(R.id.tv_vip_card_price_strike).show()
            findViewById<TextView>(R.id.tv_vip_card_price_strike_bottom).show()
        }
        // The strike text is set even when null, so a hidden view is left with empty text.
        findViewById<TextView>(R.id.tv_vip_card_price_strike).text = strikePrice
        findViewById<TextView>(R.id.tv_vip_card_price_strike).setThru()
        findViewById<TextView>(R.id.tv_vip_card_price_strike_bottom).text = strikePrice
        findViewById<TextView>(R.id.tv_vip_card_price_strike_bottom).setThru()


    }

    class Adapter :
        BaseQuickAdapter<Int, BaseViewHolder>(R.layout.layout_vip_content_0_item) {
        override fun convert(helper: BaseViewHolder, item: Int) {
        }
    }

}
