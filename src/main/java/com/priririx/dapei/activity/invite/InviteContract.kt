/*
 * Declares the invite screen's MVP contract. The View wires the submit button and the share popup,
 * while Presenter and Model add no members.
 */
package com.priririx.dapei.activity.invite

import tech.pririnor.common.base.IBasePresenter
import tech.pririnor.common.base.IBaseView

interface InviteContract {

    interface View : IBaseView {

        fun setOnSubmitClickListener(listener: () -> Unit)

        fun showShareView(listener: (Int) -> Unit)

    }

    interface Presenter : IBasePresenter

    interface Model

}
