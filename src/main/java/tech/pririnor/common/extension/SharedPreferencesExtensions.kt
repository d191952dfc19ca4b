package tech.pririnor.common.extension

import android.content.SharedPreferences

/**
 * 编辑并提交 SharedPreferences
 *
 * The editor is both the receiver and the argument, so `edit { putString(k, v) }` and
 * `edit { it.putString(k, v) }` both work. Changes are written with apply, off the calling thread.
 */
inline fun SharedPreferences.edit(action: SharedPreferences.Editor.(SharedPreferences.Editor) -> Unit) {
    val editor = edit()
    editor.action(editor)
    editor.apply()
}
