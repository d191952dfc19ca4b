/*
 * Declares the cart screen's contract between model, presenter and view. The model side holds a
 * LiveData list of Data rows. Each row's type picks one of four layouts and decides which of its
 * group, item or recommend payloads is compared. Data.equals compares rows per type: an item row
 * whose count, check state, stock, remark or limits change is no longer equal to its old copy,
 * while group and recommend rows match on id only. The presenter exposes a BaseQuickAdapter over
 * these rows, and the view supplies the row layouts, total displays and listener hooks around it.
 */
package com.priririx.dapei.fragment.cart

import android.graphics.drawable.Drawable
import androidx.lifecycle.MutableLiveData
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.priririx.dapei.activity.main.MainContract
import com.priririx.dapei.bean.dto.GoodsDTO
import java.math.BigDecimal
import tech.pririnor.common.base.IBaseFragment

interface CartContract {

    interface Model {

        val liveData: MutableLiveData<List<Data>>

        val discountData: DiscountData

        /**
         * Equality and hash use only id, replacing the generated data-class versions, so two
         * instances with different content, target or current values still compare equal.
         */
        data class DiscountData(var id: Int) {
            var isShow: Boolean = true
            var content: String = ""
            var targetValue: BigDecimal = BigDecimal("0")
            var currentValue: BigDecimal = BigDecimal("0")

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is DiscountData) return false
                return id == other.id
            }

            override fun hashCode(): Int {
                return id
            }

        }

        /**
         * The constructor type serves both as the adapter's view type through getItemType and as
         * the selector in equals. The three payload fields are nullable and are not tied to type
         * by the constructor.
         */
        data class Data(var type: Int) : MultiItemEntity {

            var groupData: GroupData? = null

            var itemData: ItemData? = null

            var recommendData: RecommendData? = null

            override fun getItemType(): Int {
                return type
            }

            /**
             * A type outside the four companion constants falls through to false, even when a row
             * is compared with itself, because there is no identity check.
             */
            override fun equals(other: Any?): Boolean {
                if (other == null) return false
                if (other !is Data) return false
                if (type != other.type) return false

                when (type) {
                    // A group row matches on group id alone. Two rows whose groupData are both
                    // null also match.
                    GROUP -> {
                        // Group 按 id 比较
                        return groupData?.id == other.groupData?.id
                    }
                    // Safe calls make two item rows whose itemData are both null equal. Title,
                    // price and image are not compared, but num is. For example, the same id with
                    // num 1 versus 2 gives unequal rows.
                    ITEM -> {
                        // Item
                        return itemData?.id == other.itemData?.id &&
                                itemData?.isChecked == other.itemData?.isChecked &&
                                itemData?.stock == other.itemData?.stock &&
                                itemData?.num == other.itemData?.num &&
                                itemData?.remark == other.itemData?.remark &&
                                itemData?.limitNumber == other.itemData?.limitNumber &&
                                itemData?.newerLimitNumber == other.itemData?.newerLimitNumber
                    }
                    // A recommend row matches on its recommend data; title rows carry none.
                    RECOMMEND_TITLE, RECOMMEND -> {
                        // This uses RecommendData.equals, which compares ids only, so a changed
                        // price or title with the same id still counts as equal.
                        return recommendData == other.recommendData
                    }
                }
                return false
            }

            /**
             * Hashing on type alone stays consistent with equals, since equal rows always share a
             * type. All rows of one type share a single hash value.
             */
            override fun hashCode(): Int {
                return type.hashCode()
            }

            companion object {

                /**
                 * 分组头布局
                 */
                const val GROUP = 0
                /**
                 * 商品布局
                 */
                const val ITEM = 1
                /**
                 * 推荐商品的 title
                 */
                const val RECOMMEND_TITLE = 2
                /**
                 * 推荐商品布局
                 */
                const val RECOMMEND = 3

            }
        }

        /**
         * Equality and hash use only id. The item list and the three price fields are ignored.
         */
        data class GroupData(var id: String) {
            var itemDatas: List<ItemData>? = null
            var maxPrice: BigDecimal = BigDecimal("0")//最大起送价
            var targetPrice: BigDecimal = BigDecimal("0")//配送到达金额
            var currentPrice: BigDecimal = BigDecimal("0")

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is GroupData) return false
                return id == other.id
            }

            override fun hashCode(): Int {
                return id.hashCode()
            }

        }

        /**
         * Equality and hash use only id. Reading title, imgUrl or price before assigning them
         * throws UninitializedPropertyAccessException, because they are lateinit.
         */
        data class ItemData(var id: String) {

            lateinit var title: String
            var subtitle: String? = null
            lateinit var imgUrl: String
            var unit: String? = null
            lateinit var price: String

            /**
             * The quantity starts at 1. It is one of the fields Data.equals checks for item rows.
             */
            var num: Int = 1

            // 选中
            var isChecked: Boolean = false

            var isVipPrice: Int? = null

            // 商品库存
            var stock: Int = Int.MAX_VALUE

            var itemId: String = ""
            var remark: String = ""

            //数量购买限制
            var isNewerLimit: Int = 2
            /**
             * newerLimitNumber and limitNumber are both compared in Data.equals. limitNumber
             * defaults to Int.MAX_VALUE, the largest Int, so adding to it before a real value is
             * set overflows.
             */
            var newerLimitNumber: Int = 1
            var limitNumber: Int = Int.MAX_VALUE

            var currentGroupPosition: Int = 0

            //品牌券活动 id
            var groups: List<Int>? = null

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is ItemData) return false
                return id == other.id
            }

            override fun hashCode(): Int {
                return id.hashCode()
            }
        }

        /**
         * Equality and hash use only id, so display fields such as price and discount never make
         * two recommend entries unequal.
         */
        data class RecommendData(var id: String) {

            var title: String = ""
            var subtitle: String = ""
            var imgUrl: String? = null
            var unit: String = ""
            var price: String = ""
            var discount: String? = null

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is RecommendData) return false
                return id == other.id
            }

            override fun hashCode(): Int {
                return id.hashCode()
            }

        }

    }

    interface Presenter {

        /**
         * Row type is Model.Data, so the adapter's view types come from Data.getItemType.
         */
        val adapter: BaseQuickAdapter<Model.Data, BaseViewHolder>

    }

    /**
     * Extends IBaseFragment with the layout, display and listener methods the cart screen needs.
     */
    interface View : IBaseFragment {

        /**
         * These four resource getters pair with the four Data row types: item, group, recommend
         * and recommend title.
         */
        fun getItemResId(): Int

        fun getGroupResId(): Int

        fun getRecommendResId(): Int

        fun getRecommendTitleResId(): Int

        fun getWidth5Drawable(): Drawable

        fun getHeight5Drawable(): Drawable

        fun isGuessListDataEmpty(): Boolean

        fun getMainActivity(): MainContract.View

        /**
         * 初始化 toolbar
         */
        fun initToolbar()

        /**
         * 切换 状态栏文本颜色
         */
        fun changeStatusBar()

        /**
         * 回到顶部
         */
        fun scrollTop()

        /**
         * 判断此 fragment 是不是当前显示
         */
        fun isShow(): Boolean

        fun isSelectAll(): Boolean

        /**
         * 初始化删除全部
         */
        fun initRemoveAllView(listener: () -> Unit)

        /**
         * 设置已选中商品按钮是否可以点击
         */
        fun setSelectedAllViewIsClickable(isClickable: Boolean)

        /**
         * 设置 去结算文本
         */
        fun setSelectTotalNum(num: Int)

        /**
         * 设置 价格文字
         */
        fun setSelectTotalPrice(price: String)

        /**
         * 选全
         */
        fun selectAll(isSelect: Boolean)

        /**
         *  初始化刷新
         */
        fun initLayoutRefresh()

        /**
         * 刷新数据完成
         */
        fun finishRefresh()

        /**
         * 浏览更多
         */
        fun initBrowseMoreView()

        /**
         * 初始化猜你喜欢
         */
        fun initGuessList()

        /**
         * 更新猜你喜欢数据
         */
        fun replaceGuessListData(data: List<GoodsDTO>)

        /**
         * 刷新已经添加的猜你喜欢 item
         */
        fun refreshGuessYouLike()

        /**
         * 设置可以刷新猜你喜欢数量
         */
        fun setCouldChangeGuessYouLikeNum(enable: Boolean)

        /**
         * 根据选中情况判断文本是否可以结算等
         */
        fun isEnableSettlement(num: Int, price: String, minimumPrice: String)

        /**
         * 更新 RecyclerView 的数据
         */
        fun replaceData(datas: MutableList<Model.Data>?)

        /**
         * 删除提示
         */
        fun showRemovePrompt(listener: (full: Boolean) -> Unit)

        /**
         * 刷新监听
         */
        fun setOnRefreshListener(listener: () -> Unit)

        /**
         * 全选中布局点击监听
         */
        fun setOnSelectedAllViewClickListener(listener: (isSelected: Boolean) -> Unit)

        /**
         * 结算点击监听
         */
        fun setOnSettlementViewClickListener(listener: () -> Unit)

        /**
         * 浏览更多的点击监听
         */
        fun setOnBrowseMoreProductsClickListener(listener: () -> Unit)


        /**
         * 猜你喜欢数量变化监听
         */
        fun setOnGuessYouLikeNumChangeListener(listener: (sellerTypeId: Int, title: String, isRefresh : Boolean) -> Unit)

    }

}
