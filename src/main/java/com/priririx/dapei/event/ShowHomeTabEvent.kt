/*
 * Data class wrapping one show flag, with generated value equality.
 */
package com.priririx.dapei.event

data class ShowHomeTabEvent(val show: Boolean)
