/*
 * Drives the address list screen. init keeps the select-mode flag from the bundle, and initView
 * passes it to the view after wiring the toolbar, the refresh view and the add button. Fetches
 * only ask the model for data; results arrive through the live-data observer, which redraws the
 * list and ends the refresh state.
 */
package com.priririx.dapei.activity.address

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.priririx.dapei.activity.addressedit.AddressEditActivity
import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.extension.observe

class AddressListPresenter(private val view: AddressListContract.View): BasePresenter(),AddressListContract.Presenter {


    private val model = AddressListModel()
    private var isAddressSelect = false

    override fun init(bundle: Bundle) {
        isAddressSelect = bundle.getBoolean("addressSelect", false)
    }

    override fun initView() {
        view.initToolbar()
        view.initRefreshView()
        view.setAddAddressClickListener {
            AddressEditActivity.startActivity(view.getContext())
        }
        view.initAddressList()
        view.setIsSelectAddress(isAddressSelect)
    }

    override fun observeLifeCycle(lifecycleOwner: LifecycleOwner) {
        model.getAddressListLiveData().observe(lifecycleOwner){
            view.refreshAddressList(it)
            view.finishRefresh()
        }
    }

    override fun initData() {
        refresh()
    }

    override fun refresh(){
        // With no context the fetch is skipped without any error.
        model.getAddress(view.getContext() ?: return)
    }

    /**
     * Runs on each ON_START once this presenter is registered as a lifecycle observer, for example
     * when returning from AddressEditActivity, so edits show up in the list.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        refresh()
    }
}
