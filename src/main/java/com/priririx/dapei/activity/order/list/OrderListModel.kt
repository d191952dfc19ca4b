package com.priririx.dapei.activity.order.list

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.priririx.dapei.bean.dto.OrderInfoDTO
import com.priririx.dapei.bean.dto.OrderListDTO
import com.priririx.dapei.common.OrderModel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.extension.observe

class OrderListModel : OrderListContract.Model {
    private val liveData = MutableLiveData<OrderListDTO>()

    /**
     * Last requested page per status, so each tab keeps its own counter.
     */
    private var pageMap: MutableMap<Int, Int> = mutableMapOf()

    /**
     * Seeded with one all-null entry so liveData.value and its list are non-null and the list
     * calls below act on a real list.
     */
    init {
        liveData.value = OrderListDTO(mutableListOf(
            OrderInfoDTO(
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null
            )
        ))
    }


    override fun observeLiveData(lifecycleOwner: LifecycleOwner, listener: (OrderListDTO?) -> Unit) {
        liveData.observe(lifecycleOwner, listener)
    }

    override fun loadData(token: String, status: Int, page: Int) {
        OrderModel.getOrderList(token, status, page.toString()).observeOn(AndroidSchedulers.mainThread()).subscribe {
            // Responses without a code or data, or with a code other than 200, reach observers as
            // null, which they show as a failure; the orders held so far are then set back, as
            // later pages add onto them, and a failed later page is asked for again next time.
            if (it?.code == null || it.data == null || it.code != ResponseBean.SUCCESS) {
                if (page > 1) pageMap[status] = page - 1
                val held = liveData.value
                liveData.value = null
                liveData.value = held
                return@subscribe
            }
            if (page <= 1) {
                (liveData.value?.list as MutableList<OrderInfoDTO>?)?.clear()
            }
            (liveData.value?.list as MutableList<OrderInfoDTO>?)?.addAll(it.data!!.list)
            // Re-posts the same mutated object so observers are notified. postValue delivers later
            // on the main thread.
            liveData.postValue(liveData.value)
        }
    }

    override fun refreshData(token: String, status: Int) {
        (liveData.value?.list as MutableList<OrderInfoDTO>?)?.clear()
        pageMap[status] = 1
        loadData(token,status,pageMap[status]!!)
    }

    override fun loadMoreData(token: String, status: Int) {
        // With no prior refresh, a status starts at 0, so this load asks for page 1. After a
        // refresh it asks for 2, then 3, and so on.
        if (!pageMap.containsKey(status)) {
            pageMap[status] = 0
        }
        pageMap[status] = pageMap[status]!! + 1
        loadData(token,status,pageMap[status]!!)
    }
}
