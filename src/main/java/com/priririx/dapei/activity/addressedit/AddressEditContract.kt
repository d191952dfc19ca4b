/*
 * Sets out the MVP contract for the address edit screen. Model issues the save and delete requests
 * as Observables of ResponseBean<JsonElement>. View exposes field getters and setters, listener
 * registration and the submit and delete UI states, while Presenter handles deletion and the
 * activity and permission results passed to it. Input flows from the view to the presenter through
 * the lambdas given to the set...Listener methods, and the presenter pushes state back through the
 * setters.
 */
package com.priririx.dapei.activity.addressedit

import android.content.Context
import android.content.Intent
import com.priririx.dapei.bean.dto.AddressDto
import com.google.gson.JsonElement
import io.reactivex.rxjava3.core.Observable
import tech.pririnor.common.base.IBaseView
import tech.pririnor.common.bean.ResponseBean

interface AddressEditContract {

    interface Model{
        fun deleteAddress(context: Context, addressId: String): Observable<ResponseBean<JsonElement>>
        fun saveAddress(context: Context, addressDto: AddressDto): Observable<ResponseBean<JsonElement>>
    }

    interface Presenter{
        fun deleteAddress()
        /**
         * The presenter is not an Activity, so the host screen has to forward its onActivityResult
         * and permission callbacks to these methods.
         */
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
        fun onRequestPermissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
    }

    interface View: IBaseView {

        fun initToolbar(isEdit: Boolean)

        fun getContactName(): String
        fun getPhone(): String
        fun getTag(position:Int): String
        fun getAddress(): String
        fun getAddressDetail(): String

        fun setOnManSelectListener(listener:()->Unit)
        fun setOnWomanSelectListener(listener:()->Unit)
        fun setOnContactChangeListener(listener:(String)->Unit)
        fun setOnPhoneChangeListener(listener:(String)->Unit)
        fun setOnSubmitListener(listener:()->Unit)
        fun setOnDeleteListener(listener:()->Unit)

        fun cannotSubmit()
        fun canSubmit()

        fun setOnTagSelectListener(listener: (Int)->Unit)

        fun setOnSelectAddressViewClickListener(listener: ()->Unit)
        fun setOnAddressChangeListener(listener: (String)->Unit)
        fun setOnDetailChangeListener(listener: (String)->Unit)
        fun setOnAddressBooksClickListener(listener: ()->Unit)
        fun setAddress(address: String)
        fun setContactName(name: String)
        fun setPhone(phone: String)
        fun setDetail(detail: String)
        fun selectMan()
        fun selectWoman()
        fun selectTag(position:Int)

        fun showDeletePrompt()
        fun hideDelete()
        fun finish()
    }
}
