/*
 * Defines the main screen's contract. View lists what the activity offers for splash, launcher and
 * tab control, and Model supplies the splash ad feed plus parallel lists of tab entries and
 * fragments. TabEntity adapts a title and two drawable ids to the tab library's CustomTabEntity.
 */
package com.priririx.dapei.activity.main

import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment

import com.priririx.dapei.bean.dto.SplashAdDto
import com.flyco.tablayout.CommonTabLayout
import com.flyco.tablayout.listener.CustomTabEntity

import io.reactivex.rxjava3.core.Observable

import java.io.File

import tech.pririnor.common.base.IBaseView

interface MainContract {
    /**
     * Only title is a constructor property, so the generated equals, hashCode and toString ignore
     * the icon ids set afterwards.
     */
    data class TabEntity(val title: String) : CustomTabEntity {

        override fun getTabTitle(): String {
            return title
        }

        @DrawableRes
        var selectRes = 0

        @DrawableRes
        var unSelectRes = 0

        override fun getTabSelectedIcon(): Int {
            return selectRes
        }

        override fun getTabUnselectedIcon(): Int {
            return unSelectRes
        }
    }

    interface View : IBaseView {

        /**
         * These indices must match the order in which MainModel adds tabs and fragments; CART,
         * index 3, is used for the badge and for intent routing.
         */
        object Tab {
            const val HOME = 0
            const val CATEGORY = 1
            const val FIND = 2
            const val CART = 3
            const val MINE = 4
        }
        var currentTab: Int
        fun hideSplash()
        fun showSkip()
        fun loadSplash(file:File)
        fun showSplash()
        fun setSkipText(text:String)
        fun hideLauncher()
        fun hideLocationBg()
        val tabLayout:CommonTabLayout
    }

    interface Model {
        val splashConfig: Observable<List<SplashAdDto>>
        fun getTabData():ArrayList<CustomTabEntity>
        fun getFragmentList(): ArrayList<Fragment>
    }
}
