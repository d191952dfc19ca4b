/*
 * Parcelable wrapper around one sku string, so it can be passed between Android components.
 */
package com.priririx.dapei.bean.dto

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class DefaultSpec(val sku: String) : Parcelable
