/*
 * Generic wrapper holding one list of items of type T.
 */
package com.priririx.dapei.bean.dto

data class ListDto<T>(val list: List<T>)
