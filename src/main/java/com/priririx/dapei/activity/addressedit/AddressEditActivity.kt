/*
 * A passive view for creating or editing a delivery address. AddressEditPresenter registers
 * listeners through the setOn… methods, reads the fields through the getters and pushes values
 * back through the setters and select methods. The companion has three entries: a plain create, a
 * create that returns a result, and an edit that packs the AddressDto into a "data" bundle. Submit
 * enabling, gender and tag highlighting and hiding delete only change when the presenter calls the
 * matching method; the widgets' click handlers just forward to the presenter's listeners.
 */
package com.priririx.dapei.activity.addressedit

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.priririx.dapei.R
import com.priririx.dapei.bean.dto.AddressDto
import kotlinx.android.synthetic.main.activity_address_edit.*
import tech.pririnor.common.base.BaseActivity
import tech.pririnor.common.extension.afterTextChanged
import tech.pririnor.common.extension.gone
import tech.pririnor.common.extension.setOnClickListener

/**
 * 新增/编辑收货地址
 */
class AddressEditActivity : BaseActivity<AddressEditContract.Presenter>(), AddressEditContract.View {

    companion object {
        /**
         * A null context (for example a detached fragment) starts nothing.
         */
        fun startActivity(context: Context?) {
            context ?: return
            context.startActivity(intentForCreate(context))
        }

        /**
         * Opens the address for editing; the presenter reads it from the "data" bundle under
         * "address".
         */
        fun startActivity(activity: Activity, addressDto: AddressDto) {
            // The edit entry starts without a request code, so no result comes back to the caller.
            val intent = Intent(activity, AddressEditActivity::class.java)
            val bundle = Bundle()
            bundle.putParcelable("address", addressDto)
            intent.putExtra("data", bundle)
            activity.startActivity(intent)
        }

        /**
         * Carries no extras, unlike the edit entry, so no address is passed in.
         */
        fun intentForCreate(context: Context): Intent {
            return Intent(context, AddressEditActivity::class.java)
        }

        /**
         * The saved address comes back through the caller's onActivityResult with this request
         * code.
         */
        fun createAddress(activity: Activity, requestCode: Int) {
            activity.startActivityForResult(intentForCreate(activity), requestCode)
        }
    }

    /**
     * Lazy, so the synthetic views are looked up on first use rather than at construction, before
     * the layout exists. Indexes 0 to 3 are the tag positions used by getTag, selectTag and the
     * tag listener.
     */
    private val tagViews: Array<TextView> by lazy { arrayOf(tv_tag_0, tv_tag_1, tv_tag_2, tv_tag_3) }

    override fun obtainPresenter(): AddressEditContract.Presenter {
        return AddressEditPresenter(this)
    }

    override fun setContentViewResId(): Int = R.layout.activity_address_edit

    override fun initToolbar(isEdit: Boolean) {
        tv_title.text = getString(if (isEdit) R.string.editAddress else R.string.addAddress)
    }

    override fun getContactName(): String = et_contact.text.toString()

    override fun getPhone(): String = et_phone.text.toString()

    /**
     * The position must be 0 to 3; any other index throws.
     */
    override fun getTag(position: Int): String = tagViews[position].text.toString()

    override fun getAddress(): String = tv_address.text.toString()

    override fun getAddressDetail(): String = et_detail.text.toString()

    override fun setOnManSelectListener(listener: () -> Unit) {
        tv_man.setOnClickListener { listener() }
    }

    override fun setOnWomanSelectListener(listener: () -> Unit) {
        tv_woman.setOnClickListener { listener() }
    }

    override fun setOnContactChangeListener(listener: (String) -> Unit) {
        et_contact.afterTextChanged(listener)
    }

    override fun setOnPhoneChangeListener(listener: (String) -> Unit) {
        et_phone.afterTextChanged(listener)
    }

    override fun setOnSubmitListener(listener: () -> Unit) {
        // The 1000L goes to the extension overload of setOnClickListener, as it does for delete,
        // address selection and the address book.
        tv_submit.setOnClickListener(1000L) { listener() }
    }

    override fun setOnDeleteListener(listener: () -> Unit) {
        tv_delete.setOnClickListener(1000L) { listener() }
    }

    override fun cannotSubmit() {
        tv_submit.isEnabled = false
    }

    override fun canSubmit() {
        tv_submit.isEnabled = true
    }

    override fun setOnTagSelectListener(listener: (Int) -> Unit) {
        // Each tag reports its own index, so the presenter receives a position rather than a view.
        tagViews.forEachIndexed { index, view ->
            view.setOnClickListener { listener(index) }
        }
    }

    override fun setOnSelectAddressViewClickListener(listener: () -> Unit) {
        v_select_address.setOnClickListener(1000L) { listener() }
    }

    override fun setOnAddressChangeListener(listener: (String) -> Unit) {
        tv_address.afterTextChanged(listener)
    }

    override fun setOnDetailChangeListener(listener: (String) -> Unit) {
        et_detail.afterTextChanged(listener)
    }

    override fun setOnAddressBooksClickListener(listener: () -> Unit) {
        tv_address_books.setOnClickListener(1000L) { listener() }
    }

    override fun setAddress(address: String) {
        tv_address.text = address
    }

    override fun setContactName(name: String) {
        et_contact.setText(name)
        // Moves the cursor to the end of the new text, as setPhone does; setDetail leaves the
        // cursor wherever setText puts it.
        et_contact.setSelection(et_contact.text.length)
    }

    override fun setPhone(phone: String) {
        et_phone.setText(phone)
        et_phone.setSelection(et_phone.text.length)
    }

    override fun setDetail(detail: String) {
        et_detail.setText(detail)
    }

    /**
     * Man and woman are exclusive: each select method sets one and clears the other.
     */
    override fun selectMan() {
        tv_man.isSelected = true
        tv_woman.isSelected = false
    }

    override fun selectWoman() {
        tv_man.isSelected = false
        tv_woman.isSelected = true
    }

    override fun selectTag(position: Int) {
        // A valid position leaves exactly one tag selected; a position outside 0 to 3 clears them
        // all.
        tagViews.forEachIndexed { index, view ->
            view.isSelected = index == position
        }
    }

    override fun showDeletePrompt() {
        AlertDialog.Builder(this)
            .setMessage(R.string.addressDeletePrompt)
            .setPositiveButton(R.string.confirm) { dialog, _ ->
                dialog.dismiss()
                // The delete runs only after confirm, and not at all if the presenter is null.
                presenter?.deleteAddress()
            }
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    override fun hideDelete() {
        // Once hidden, the delete button stays hidden; nothing here shows it again.
        tv_delete.gone()
    }

    /**
     * The contacts permission answer goes to the presenter, which then opens the contact picker.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        presenter?.onRequestPermissionResult(requestCode, permissions, grantResults)
    }
}
