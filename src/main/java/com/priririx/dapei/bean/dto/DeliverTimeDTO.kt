/*
 * Delivery time window as nullable start and end hours and minutes, plus a tomorrow flag.
 */
package com.priririx.dapei.bean.dto

data class DeliverTimeDTO(
    val enableTomorrow: Boolean?,
    val startHour: Int?,
    val startMinute: Int?,
    val endHour: Int?,
    val endMinute: Int?
)
