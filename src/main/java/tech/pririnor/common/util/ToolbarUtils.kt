/*
 * Declares an empty singleton object with no members or state.
 */
package tech.pririnor.common.util

object ToolbarUtils
