/*
 * Shared preference file name and the key stored under it.
 */
package tech.pririnor.common.constant

object SPConst {
    //公共的SP
    const val COMMON = "common"
    const val UUID = "uuid"
}
