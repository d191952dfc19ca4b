/*
 * Drives a screen for creating or editing an address. It keeps one AddressDto as the form's state,
 * fills the view from it in initView, and writes each field change back into it while re-checking
 * whether submit is enabled. Submitting sends the DTO through the model; on success it stores the
 * returned addressId, sets an activity result carrying the address and finishes. Deleting is
 * offered only in edit mode. The host must call init before initView and forward onActivityResult
 * and onRequestPermissionResult here, because the address picker, contact picker and permission
 * request all report back through those calls.
 */
package com.priririx.dapei.activity.addressedit

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.widget.Toast


import com.priririx.dapei.activity.addressselect.AddressSelectActivity
import com.priririx.dapei.bean.dto.AddressDto
import com.google.gson.JsonElement

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.helper.Live
import tech.pririnor.common.util.LogUtils
import tech.pririnor.common.util.PermissionUtils
import tech.pririnor.common.util.RetrofitUtils

class AddressEditPresenter(private val view: AddressEditContract.View) : BasePresenter(), AddressEditContract.Presenter {
    /**
     * Defaults for a new address: sex 2, which initSelectSexView shows as the woman option, and
     * warehouseId "1".
     */
    private var addressDto = AddressDto("", "", 1, "", "", "", "", 2, warehouseId = "1")
    private val model: AddressEditContract.Model = AddressEditModel()
    private var isEdit = false
    private var selectAddressResultCode: Int = Activity.RESULT_OK
    private val startSelectAddressRequestCode = 0x0001
    private val requestReadContactsPermissionCode = 0
    /**
     * Shares the value 0 with the permission request code, which works only because the two arrive
     * through different callbacks.
     */
    private val startPickContactRequestCode = 0
    /**
     * Set false while a delete request is in flight so repeated confirmations send no second
     * request, and set true again when the stream completes.
     */
    private var canDelete = true

    override fun init(bundle: Bundle) {
        // A missing "address" extra keeps the default DTO.
        bundle.getParcelable<AddressDto>("address")?.let { addressDto = it }
        // Edit mode is inferred from a non-empty contact name, so an incoming DTO whose contacts
        // is "" is treated as a new address.
        isEdit = addressDto.contacts.isNotEmpty()
    }

    override fun initView() {
        view.initToolbar(isEdit)
        initSelectSexView()
        initSelectTagView()
        initSelectContactView()
        initInputContactView()
        initInputPhoneView()
        initInputDetailView()
        initSubmitView()
        initDeleteView()
        initSelectAddressView()
    }

    private fun initSelectAddressView() {
        if (addressDto.address.isNotEmpty()) {
            view.setAddress(addressDto.address)
        }
        // Each edit updates the DTO at once, then re-evaluates the submit button.
        view.setOnAddressChangeListener {
            addressDto.address = it
            changeSubmitView()
        }
        view.setOnSelectAddressViewClickListener {
            // The chosen address comes back through onActivityResult under
            // startSelectAddressRequestCode and is applied by onSelectAddressResult.
            view.getActivity().startActivityForResult(Intent(view.getContext(), AddressSelectActivity::class.java), startSelectAddressRequestCode)
        }
    }

    private fun initDeleteView() {
        if (!isEdit) {
            view.hideDelete()
            return
        }
        view.setOnDeleteListener {
            view.showDeletePrompt()
        }
    }

    /**
     * Deletes by the current addressId and shows the server message, closing the screen only when
     * the code equals ResponseBean.SUCCESS. A null response shows a fixed error toast instead.
     */
    override fun deleteAddress() {
        if (!canDelete) {
            return
        }
        canDelete = false
        model.deleteAddress(view.getContext(), addressDto.addressId)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete {
                canDelete = true
            }
            .subscribe {
                if (it == null) {
                    Toast.makeText(view.getContext(), "网络请求失败，请稍后重试", Toast.LENGTH_SHORT).show()
                    return@subscribe
                }
                Toast.makeText(view.getContext(), it.message, Toast.LENGTH_SHORT).show()
                if (it.code == ResponseBean.SUCCESS) {
                    view.finish()
                }
            }
    }

    /**
     * The four text fields must all be non-empty. Sex and tag are not checked because initView
     * always gives them a value.
     */
    private fun checkCanSubmit(): Boolean {
        if (addressDto.contacts.isEmpty()) {
            return false
        }
        if (addressDto.telephone.isEmpty()) {
            return false
        }
        if (addressDto.address.isEmpty()) {
            return false
        }
        if (addressDto.detail.isEmpty()) {
            return false
        }
        return true
    }

    private fun changeSubmitView() {
        if (checkCanSubmit()) {
            view.canSubmit()
        } else {
            view.cannotSubmit()
        }
    }

    private fun initInputContactView() {
        if (addressDto.contacts.isNotEmpty()) {
            view.setContactName(addressDto.contacts)
        }
        view.setOnContactChangeListener {
            addressDto.contacts = it
            changeSubmitView()
        }
    }

    private fun initInputPhoneView() {
        if (addressDto.telephone.isNotEmpty()) {
            view.setPhone(addressDto.telephone)
        }
        view.setOnPhoneChangeListener {
            addressDto.telephone = it
            changeSubmitView()
        }
    }

    private fun initInputDetailView() {
        if (addressDto.detail.isNotEmpty()) {
            view.setDetail(addressDto.detail)
        }
        view.setOnDetailChangeListener {
            addressDto.detail = it
            changeSubmitView()
        }
    }

    private fun initSelectSexView() {
        // A sex of 1 selects man and any other value selects woman; the listeners keep the view
        // and the DTO in step.
        if (addressDto.sex == 1) {
            view.selectMan()
        } else {
            view.selectWoman()
        }
        view.setOnManSelectListener {
            view.selectMan()
            addressDto.sex = 1
        }
        view.setOnWomanSelectListener {
            view.selectWoman()
            addressDto.sex = 2
        }
    }

    private fun initSelectTagView() {
        if (addressDto.tag.isNotEmpty()) {
            // Compares the stored tag with the view's four tag labels, indices 0 to 3. If none
            // match, no tag is shown as selected, but the DTO keeps its value.
            for (i in 0 until 4) {
                if (this.addressDto.tag == view.getTag(i)) {
                    view.selectTag(i)
                }
            }
        } else {
            // A new address defaults to the first tag and writes it into the DTO, so it is
            // submitted even if the user never taps a tag.
            view.selectTag(0)
            this.addressDto.tag = view.getTag(0)
        }
        view.setOnTagSelectListener {
            view.selectTag(it)
            this.addressDto.tag = view.getTag(it)
        }
    }

    private fun initSelectContactView() {
        view.setOnAddressBooksClickListener {
            LogUtils.logd("OnAddressBooksClick")
            // Without READ_CONTACTS the click only requests the permission. The picker then opens
            // from onRequestPermissionResult once the permission is held.
            if (!PermissionUtils.checkPermission(
                    view.getContext(),
                    Manifest.permission.READ_CONTACTS
                )
            ) {
                PermissionUtils.requestPermissions(
                    view.getActivity(),
                    arrayOf(Manifest.permission.READ_CONTACTS),
                    requestReadContactsPermissionCode
                )
                return@setOnAddressBooksClickListener
            }
            pickContact()
        }
    }

    private fun initSubmitView() {
        view.setOnSubmitListener {
            // Disabled at once to block duplicate submits. It is re-enabled only through
            // changeSubmitView when a field is edited.
            view.cannotSubmit()
            model.saveAddress(view.getContext(), addressDto)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(Live.bindLifecycle(view.getActivity()))
                .subscribe {
                    if (RetrofitUtils.isError(view, it)) {
                        return@subscribe
                    }
                    view.toast(it!!.message!!)
                    val activity = view.getActivity()
                    // Reads addressId as a string from the response's JSON object. For a new
                    // address this supplies the id that setCreateAddressResult returns.
                    val addressId = (it.data as JsonElement).asJsonObject.get("addressId").asString
                    addressDto.addressId = addressId
                    // The result must be set before finish for the caller to receive it.
                    setCreateAddressResult(activity)
                    activity.finish()
                }
        }
    }

    private fun setCreateAddressResult(activity: Activity) {
        val sex = if (addressDto.sex == 1) "先生" else "女士"
        // For example, contacts "Li" and telephone "123" give "Li(label)123", where the label is
        // one of two fixed strings chosen by sex.
        val contactInfo = "${addressDto.contacts}(${sex})${addressDto.telephone}"
        val intent = Intent()
        // Address and detail are joined with no separator.
        intent.putExtra("address", "${addressDto.address}${addressDto.detail}")
        intent.putExtra("contact", contactInfo)
        intent.putExtra("addressId", addressDto.addressId)
        intent.putExtra("warehouseId", addressDto.warehouseId)
        intent.putExtra("addressDTO", addressDto)
        intent.putExtra("success", true)
        activity.setResult(selectAddressResultCode, intent)
    }

    private fun pickContact() {
        val intent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
        view.getActivity().startActivityForResult(intent, startPickContactRequestCode)
    }

    /**
     * Turns a picked contact URI into all of its phone numbers. It reads the first row and returns
     * null if there is no row or HAS_PHONE_NUMBER is below 1. Otherwise it queries the Phone table
     * by the contact's _ID and returns one ContactBean per number row. Any null return means the
     * pick is ignored.
     */
    private fun getContact(uri: Uri?): List<ContactBean>? {
        if (uri == null) {
            return null
        }
        val resolver = view.getContext().contentResolver
        val contactCursor = resolver.query(uri, null, null, null, null) ?: return null

        if (!contactCursor.moveToNext()) {
            contactCursor.close()
            return null
        }

        val hasPhoneIndex = contactCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)
        val hasPhone = contactCursor.getInt(hasPhoneIndex)
        if (hasPhone < 1) {
            contactCursor.close()
            return null
        }

        val idIndex = contactCursor.getColumnIndex(ContactsContract.Contacts._ID)
        val id = contactCursor.getString(idIndex)
        // The first cursor is closed before the second query, because only the id is needed from
        // it.
        contactCursor.close()

        val phonesCursor = resolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            null,
            "contact_id = $id",
            null,
            null
        ) ?: return null

        val result = mutableListOf<ContactBean>()
        while (phonesCursor.moveToNext()) {
            val numberIndex = phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            val phone = phonesCursor.getString(numberIndex)
            val nameIndex = phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
            val displayName = phonesCursor.getString(nameIndex)
            result.add(ContactBean(displayName, phone))
        }
        phonesCursor.close()
        return result
    }

    override fun onRequestPermissionResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            requestReadContactsPermissionCode -> {
                // The permission is checked again here rather than read from grantResults; if it
                // is still missing, nothing happens.
                if (!PermissionUtils.checkPermission(
                        view.getContext(),
                        Manifest.permission.READ_CONTACTS
                    )
                ) {
                    return
                }
                pickContact()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Null data, as from a cancelled picker, is ignored; resultCode is not checked.
        if (data == null) {
            return
        }
        when (requestCode) {
            startPickContactRequestCode -> {
                onPickContactResult(data)
            }
            startSelectAddressRequestCode -> {
                onSelectAddressResult(data)
            }
        }
    }

    private fun onPickContactResult(data: Intent) {
        val uri = data.data
        val contact = getContact(uri) ?: return
        if (contact.isEmpty()) {
            return
        }
        LogUtils.logi(contact[0].toString())
        // The picked name fills the field only if the user has not typed one.
        if (view.getContactName().isEmpty()) {
            view.setContactName(contact[0].name)
        }
        // A single number is applied directly. With several numbers, a dialog that cannot be
        // cancelled lists them so the user must pick one.
        if (contact.size == 1) {
            view.setPhone(contact[0].phone)
            return
        }
        val phones = Array(contact.size) { "" }
        for (i in 0 until phones.size) {
            phones[i] = contact[i].phone
        }
        AlertDialog.Builder(view.getContext())
            .setTitle("选择联系号码")
            .setCancelable(false)
            .setItems(phones) { dialog, which ->
                view.setPhone(phones[which])
                dialog?.dismiss()
            }
            .show()
    }

    private fun onSelectAddressResult(data: Intent) {
        // Stores "address(name)". For example, address "X Road" and name "Park" give "X
        // Road(Park)", and a missing extra appears as the text "null".
        addressDto.address =
            data.getStringExtra("address") + "(" + data.getStringExtra("name") + ")"
        view.setAddress(addressDto.address)
        addressDto.latitude = data.getDoubleExtra("latitude", 0.0).toString()
        addressDto.longitude = data.getDoubleExtra("longitude", 0.0).toString()
        // Missing extras fall back to coordinates of 0.0 and warehouse 1, each stored as a string
        // such as "1".
        addressDto.warehouseId = data.getLongExtra("warehouseId", 1).toString()
    }

    private data class ContactBean(val name: String, val phone: String)
}
