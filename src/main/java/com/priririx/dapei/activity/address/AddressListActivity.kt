/*
 * Shows the user's saved addresses in a pull-to-refresh list and, in select mode, hands the tapped
 * address back to the caller as an activity result. The activity implements
 * AddressListContract.View and creates an AddressListPresenter in obtainPresenter. The init
 * methods set up the toolbar, the refresh layout and the list. refreshAddressList replaces the
 * rows, and finishRefresh ends the pull gesture. initAddressList has to run before
 * setIsSelectAddress or refreshAddressList, because both of them cast rcv.adapter to the inner
 * Adapter. The companion builds the launching Intents and stores the selection flag in a Bundle
 * under the "data" extra.
 */
package com.priririx.dapei.activity.address

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.priririx.dapei.R
import com.priririx.dapei.activity.addressedit.AddressEditActivity
import com.priririx.dapei.bean.dto.AddressDto
import kotlinx.android.synthetic.main.activity_address_list.*
import kotlinx.android.synthetic.main.layout_address_list_item.view.*
import tech.pririnor.common.base.BaseActivity
import tech.pririnor.common.extension.gone
import tech.pririnor.common.extension.hide
import tech.pririnor.common.extension.setOnClickListener
import tech.pririnor.common.extension.show

class AddressListActivity : BaseActivity<AddressListContract.Presenter>(), AddressListContract.View {

    override fun obtainPresenter(): AddressListContract.Presenter {
        return AddressListPresenter(this)
    }

    override fun initToolbar() {
        toolbar.findViewById<View>(R.id.iv_back).setOnClickListener(1000L) {
            finish()
        }
        toolbar.findViewById<TextView>(R.id.tv_title).apply {
            text = getString(R.string.address)
            show()
        }
        toolbar.findViewById<View>(R.id.iv_search).hide()
    }

    override fun initRefreshView() {
        // Load-more is off, so the list only changes when a pull-to-refresh asks the presenter to
        // reload.
        layout_refresh.setEnableRefresh(true).setEnableLoadMore(false).setOnRefreshListener {
            presenter?.refresh()
        }
    }

    override fun setAddAddressClickListener(listener: () -> Unit) {
        tv_add.setOnClickListener(1000L) { listener() }
    }

    override fun initAddressList() {
        rcv.run {
            layoutManager = LinearLayoutManager(this@AddressListActivity, RecyclerView.VERTICAL, false)
            setHasFixedSize(true)
            adapter = Adapter().apply {
                openLoadAnimation()
            }
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }
    }

    /**
     * The cast throws if initAddressList has not installed the Adapter yet.
     */
    override fun setIsSelectAddress(isSelectAddress: Boolean) {
        (rcv.adapter as Adapter).isSelectAddress = isSelectAddress
    }

    override fun refreshAddressList(data: List<AddressDto>?) {
        val adapter = rcv.adapter as Adapter
        // A null list clears the rows and redraws them. An empty list goes through replaceData
        // like any other list.
        data ?: run {
            adapter.data.clear()
            adapter.notifyDataSetChanged()
            return
        }
        adapter.replaceData(data)
    }

    override fun finishRefresh() {
        layout_refresh.finishRefresh()
    }

    override fun setContentViewResId(): Int = R.layout.activity_address_list

    inner class Adapter : BaseQuickAdapter<AddressDto, BaseViewHolder>(R.layout.layout_address_list_item) {
        var isSelectAddress = false

        override fun convert(helper: BaseViewHolder, item: AddressDto) = with(helper.itemView) {
            val listActivity = this@AddressListActivity
            // Rows with an empty tag hide the tag view instead of showing a blank label.
            if (item.tag.isEmpty()) {
                tv_tag.gone()
            } else {
                tv_tag.show()
                tv_tag.text = item.tag
            }
            // A sex of 1 shows the man string, and any other value, including 0, shows the woman
            // string.
            val gender =
                if (item.sex == 1) listActivity.getString(R.string.man) else listActivity.getString(R.string.woman)
            // Address and detail are joined with no separator, and the selection result reuses the
            // same joined string.
            tv_address.text = item.address + item.detail
            tv_contact.text =
                "${item.contacts}（${gender}）${item.telephone}"

            v_edit_click.setOnClickListener(1000L) {
                AddressEditActivity.startActivity(listActivity, item)
            }

            setOnClickListener(1000L) {
                // Outside select mode, tapping a row does nothing, and only the edit area reacts
                // by opening the editor.
                if (!isSelectAddress) return@setOnClickListener

                val intent = Intent()
                intent.putExtra("address", item.address + item.detail)
                // Unlike the displayed text, this uses fixed honorifics and ASCII parentheses, so
                // the returned contact string does not depend on the app's language.
                intent.putExtra(
                    "contact",
                    "${item.contacts}(${if (item.sex == 1) "先生" else "女士"})${item.telephone}"
                )
                intent.putExtra("deliverPhone", item.telephone)
                intent.putExtra("addressId", item.addressId)
                intent.putExtra("longitude", item.longitude)
                intent.putExtra("latitude", item.latitude)
                // The whole DTO goes along with the flattened fields, so a caller can read either
                // form.
                intent.putExtra("addressDTO", item)
                // The result is set before finish so that it reaches the caller of
                // startActivityForResult as RESULT_OK.
                listActivity.setResult(RESULT_OK, intent)
                listActivity.finish()
            }
        }
    }

    companion object {
        /**
         * isSelectAddress has a default but comes before requestCode, so callers that skip it must
         * pass requestCode by name.
         */
        fun startActivityForResult(activity: Activity, isSelectAddress: Boolean = false, requestCode: Int) {
            val intent = Intent(activity, AddressListActivity::class.java)
            val bundle = Bundle()
            // All three entry points store addressSelect in a Bundle under the "data" extra: the
            // starters their isSelectAddress, intentForSelect true.
            bundle.putBoolean("addressSelect", isSelectAddress)
            intent.putExtra("data", bundle)
            activity.startActivityForResult(intent, requestCode)
        }

        fun startActivityForResult(fragment: Fragment, isSelectAddress: Boolean = false, requestCode: Int) {
            // A fragment with no context is not attached, so the method returns without launching
            // anything.
            fragment.context ?: return
            val intent = Intent(fragment.requireContext(), AddressListActivity::class.java)
            val bundle = Bundle()
            bundle.putBoolean("addressSelect", isSelectAddress)
            intent.putExtra("data", bundle)
            fragment.startActivityForResult(intent, requestCode)
        }

        /**
         * Always builds select mode and leaves launching and result handling to the caller.
         */
        fun intentForSelect(context: Context): Intent {
            val intent = Intent(context, AddressListActivity::class.java)
            val bundle = Bundle()
            bundle.putBoolean("addressSelect", true)
            intent.putExtra("data", bundle)
            return intent
        }
    }
}
