/*
 * Keeps a fragment's delivery-address label in step with the shared default address, and on each
 * init decides whether to prompt the user about addresses. The first init registers a LiveData
 * observer and two activity-result launchers, then every init blocks on initBlocking, which loads
 * the address list and branches on login state and list size. Results from the list and edit
 * screens flow back through DefaultAddressService.save or another init, and the observer turns
 * each change into a new label. The first init must run while the fragment is still being created,
 * since AndroidX only allows registerForActivityResult then.
 */
package com.priririx.dapei.viewmodel

import android.app.Activity
import android.app.Dialog
import android.content.Intent

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.priririx.dapei.activity.address.AddressListActivity
import com.priririx.dapei.activity.addressedit.AddressEditActivity
import com.priririx.dapei.bean.dto.AddressDto
import com.priririx.dapei.common.CommonSpModel
import com.priririx.dapei.common.DefaultAddressService
import com.priririx.dapei.common.UserModel
import com.priririx.dapei.event.HideHomeLocationBg
import com.priririx.dapei.helper.DapeiNormalDialogHelper
import com.priririx.dapei.helper.DapeiSelectDialogHelper
import com.priririx.dapei.repository.AddressRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

import tech.pririnor.common.util.EventBusUtils

class AddressTagService(private val fragment: Fragment) {
    private val _value = MutableLiveData<String>()
    val value: LiveData<String> = _value

    /**
     * Set after the first init so the observer and launchers are registered only once; later calls
     * only rerun initBlocking.
     */
    var isInit = false

    /**
     * Both launchers are assigned only inside the first init and are read only by dialogs reached
     * from initBlocking, which runs after that assignment.
     */
    private lateinit var addressListLauncher: ActivityResultLauncher<Intent>
    private lateinit var addressCreateLauncher: ActivityResultLauncher<Intent>

    fun init(silence: Boolean = true) {
        if (!isInit) {
            DefaultAddressService.defaultAddressLiveData.observe(fragment) { address ->
                if (address == null) {
                    // A null address still goes through getAddressName, with the prompt text as
                    // fallback, so the label is never left empty.
                    _value.postValue(DefaultAddressService.getAddressName("点击选择收货地址"))
                } else {
                    _value.postValue(DefaultAddressService.getAddressName(address.name))
                }
            }
            addressListLauncher = fragment.registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) {
                // A cancelled pick, a missing intent or a missing extra leaves the default
                // unchanged; a picked address is saved, and the observer then updates the label.
                if (it.resultCode != Activity.RESULT_OK) {
                    return@registerForActivityResult
                }
                if (it.data == null) {
                    return@registerForActivityResult
                }
                val addressDto = it.data!!.getParcelableExtra<AddressDto>("addressDTO") ?: return@registerForActivityResult
                DefaultAddressService.save(fragment.requireContext(), addressDto)
            }

            addressCreateLauncher = fragment.registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) {
                if (it.resultCode != Activity.RESULT_OK) {
                    return@registerForActivityResult
                }
                if (it.data == null) {
                    return@registerForActivityResult
                }
                // After a successful create, init runs again with silence true, so the now
                // non-empty list goes through the size checks without re-registering anything.
                val success = it.data!!.getBooleanExtra("success", false)
                if (success) {
                    init()
                }
            }
            isInit = true
        }
        // runBlocking holds the calling thread until the IO list call finishes. Prompts are
        // suppressed only when both the stored hide flag and the argument allow it: init(false)
        // always offers the select dialog when there are several addresses.
        runBlocking {
            initBlocking(isSilence() && silence)
        }
    }

    private suspend fun initBlocking(silence: Boolean = true) {
        if (!UserModel.isLogin()) {
            EventBusUtils.post(HideHomeLocationBg())
            return
        }

        // A null list result ends the call with no change and no dialog.
        val addressList =
            AddressRepository.listAsync(CoroutineScope(Dispatchers.IO)).await() ?: return

        if (addressList.isEmpty()) {
            showCreateAddressDialog()
            return
        }

        if (addressList.size > 1) {
            val defaultAddress = DefaultAddressService.get(fragment.requireContext())
            if (defaultAddress == null) {
                if (silence) {
                    DefaultAddressService.update(
                        fragment.requireContext(),
                        addressList
                    )
                } else {
                    // With no saved default, the first address is passed as the preselected entry,
                    // so the order is unchanged.
                    showSelectAddressDialog(fragment, addressList, addressList.first())
                }
            } else {
                if (silence) {
                    DefaultAddressService.update(
                        fragment.requireContext(),
                        addressList
                    )
                } else {
                    // If the saved default is not found in the fresh list, null is passed and the
                    // dialog keeps the list order.
                    val addressDto = DefaultAddressService.find(addressList, defaultAddress)
                    showSelectAddressDialog(fragment, addressList, addressDto)
                }
            }
        } else if (addressList.size == 1) {
            DefaultAddressService.update(fragment.requireContext(), addressList)
        }
    }

    private fun isSilence(): Boolean {
        return CommonSpModel.getIsHideSelectAddressDialogInHomeFragment(fragment.requireContext())
    }

    private fun showCreateAddressDialog() {
        DapeiNormalDialogHelper.showNormalDialog(
            fragment.requireContext(),
            "你还没有添加收货地址",
            "不同区域的商品库存不同，为了您的购物体验，请先添加收货地址",
            "添加地址",
            "取消",
            {
                addressCreateLauncher.launch(
                    AddressEditActivity.intentForCreate(
                        fragment.requireContext()
                    )
                )
            }
        )
    }

    private fun showSelectAddressDialog(
        fragment: Fragment,
        addressDtoList: List<AddressDto>,
        defaultAddressDto: AddressDto?
    ) {
        // Put the default address first and offer at most three entries
        val newDtoList = mutableListOf<AddressDto>()
        newDtoList.addAll(addressDtoList)
        if (defaultAddressDto != null) {
            // Moves the default to the front by equality, e.g. [A,B,C,D,E] with default C becomes
            // [C,A,B,D,E], then is trimmed below to [C,A,B].
            newDtoList.remove(defaultAddressDto)
            newDtoList.add(0, defaultAddressDto)
        }
        if (newDtoList.size > 3) {
            val temp = mutableListOf<AddressDto>()
            for (i in 0 until 3) {
                temp.add(newDtoList[i])
            }
            newDtoList.clear()
            newDtoList.addAll(temp)
            temp.clear()
        }

        val items = newDtoList.map { addressDto -> DefaultAddressService.getAddressName(addressDto) }
        DapeiSelectDialogHelper.showSelectDialog(
            fragment.requireContext(),
            "请选择收货地址",
            items,
            { dialog: Dialog, index: Int ->
                val addressDto = newDtoList[index]
                DefaultAddressService.save(fragment.requireContext(), addressDto)
                dialog.dismiss()
            },
            "查找更多",
            "不再提醒",
            {
                // Opens the full address list for addresses that were trimmed out; the pick comes
                // back through addressListLauncher.
                addressListLauncher.launch(AddressListActivity.intentForSelect(fragment.requireContext()))
            },
            {
                // Stores the flag read by isSilence, so later default init calls update the
                // default without showing this dialog.
                CommonSpModel.setHideSelectAddressDialogInHomeFragment(fragment.requireContext())
            }
        )
    }
}
