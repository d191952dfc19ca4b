/*
 * Data class wrapping one Int position, with generated value equality.
 */
package com.priririx.dapei.event

data class ChangeHomeTabEvent(val position: Int)
