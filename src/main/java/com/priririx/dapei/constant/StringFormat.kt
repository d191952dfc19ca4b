/*
 * Builds the group-buy rule label for a deal.
 */
package com.priririx.dapei.constant

object StringFormat {

  /**
   * A null minNumber or maxNumber drops that clause. For example, (3, 2, null) yields "3人成团，2份起拼".
   */
  fun 获取几人成团_几份起拼_限购几份(groupNumber: Int, minNumber: Int? = null, maxNumber: Int? = null): String {
    val stringBuilder = StringBuilder()
    stringBuilder.append("${groupNumber}人成团")
    minNumber?.let { stringBuilder.append("，${it}份起拼") }
    maxNumber?.let { stringBuilder.append("，限购${it}份") }
    return stringBuilder.toString()
  }
}
