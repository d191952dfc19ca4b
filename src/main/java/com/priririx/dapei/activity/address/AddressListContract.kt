/*
 * Declares the MVP contract for the address list: View holds the screen hooks the activity
 * implements, Presenter exposes only refresh, and Model declares no members.
 */
package com.priririx.dapei.activity.address

import android.content.Context
import com.priririx.dapei.bean.dto.AddressDto

interface AddressListContract {
    interface View {
        fun getContext(): Context?

        fun initToolbar()

        fun initRefreshView()

        fun setAddAddressClickListener(listener: () -> Unit)

        fun initAddressList()

        fun setIsSelectAddress(isSelectAddress: Boolean)

        fun refreshAddressList(data: List<AddressDto>?)

        fun finishRefresh()
    }

    interface Model {

    }

    interface Presenter {

        fun refresh()
    }
}
