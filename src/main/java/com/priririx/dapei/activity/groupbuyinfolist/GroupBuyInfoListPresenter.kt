/*
 * Presenter for the group-buy list screen, adding nothing to BasePresenter.
 */
package com.priririx.dapei.activity.groupbuyinfolist

import tech.pririnor.common.base.BasePresenter

class GroupBuyInfoListPresenter : BasePresenter()
