/*
 * Holds SimpleDateFormat patterns with Locale.CHINA; each one is built on first access and the
 * same instance is returned after that, except for mdHHmm.
 */
package tech.pririnor.common.helper

import java.text.SimpleDateFormat
import java.util.Locale

object SimpleDateFormatHelper {
    /**
     * yyyy-MM-dd
     */
    val yearMonthDayFormat: SimpleDateFormat by lazy {
        SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    }
    /**
     * yyyy-MM-dd HH:mm
     */
    val yearMonthDayHourMinuteFormat: SimpleDateFormat by lazy {
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
    }
    /**
     * M月d日
     */
    val monthDayFormat: SimpleDateFormat by lazy {
        SimpleDateFormat("M月d日", Locale.CHINA)
    }

    /**
     * A getter rather than lazy, so each read builds a new formatter; for example, March 5 at
     * 09:07 formats as 3月5日 09:07.
     */
    val mdHHmm: SimpleDateFormat
        get() = SimpleDateFormat("M月d日 HH:mm", Locale.CHINA)

    /**
     * yyyy-MM-dd HH:mm:ss
     */
    val yearMonthDayHourMinuteSecondFormat: SimpleDateFormat by lazy {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
    }

    /**
     * HH:mm
     */
    val HHmm: SimpleDateFormat by lazy {
        SimpleDateFormat("HH:mm", Locale.CHINA)
    }

    /**
     * H点m分s秒
     */
    val hourMinuteSecondChineseFormat: SimpleDateFormat by lazy {
        // Single-letter H, m and s are unpadded, so 09:05:03 formats as 9点5分3秒.
        SimpleDateFormat("H点m分s秒", Locale.CHINA)
    }
}
