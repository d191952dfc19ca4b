/*
 * Builds and shows a three-level delivery-time picker. The first column chooses immediate
 * delivery, today or, when enableTomorrow is set, tomorrow; the second lists hours and the third
 * lists minutes for each hour. getOption1Items, getOption2Items and getOption3Items build nested
 * lists whose indexes must line up, so option2Items[i][j] is the hour whose minutes are
 * option3Items[i][j]. They run when showDiliverTimePicker hands them to the picker and are kept in
 * the current* fields. The selection callback later indexes those fields with the picked positions
 * and turns the labels into a time in milliseconds, or 0 for immediate delivery.
 */
package com.priririx.dapei.activity.settlement

import android.content.Context
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import tech.pririnor.common.util.LogUtils
import java.util.Calendar

class DiliverTimePickerHelper {
    /**
     * Filled by the getOption*Items calls in showDiliverTimePicker and read by the selection
     * callback, so the callback relies on setPicker having run first.
     */
    private lateinit var currentOption1Items: List<String>
    private lateinit var currentOption2Items: MutableList<List<String>>
    private lateinit var currentOption3Items: MutableList<MutableList<List<String>>>

    /**
     * 最早送达时间
     */
    var startHour = 8
    /**
     * startHour:startMinute is the earliest slot. Only the start hour's minute list is cut at
     * startMinute, giving 30..59 with the defaults.
     */
    var startMinute = 30

    /**
     * 最晚送达时间
     */
    var endHour = 22
    /**
     * Only the end hour uses endMinute: its minute list runs from 0 up to endMinute, so the
     * defaults leave a single 22:00 slot.
     */
    var endMinute = 0

    /**
     * Read when the lists are built. It adds the third first-column entry together with the
     * matching third hour list and third minute list, which keeps the indexes aligned.
     */
    var enableTomorrow = true

    private fun getOption1Items(): List<String> {
        currentOption1Items =
            if (enableTomorrow) {
                listOf(
                    "立即送达",
                    "今日",
                    "明日"
                )
            } else {
                listOf(
                    "立即送达",
                    "今日"
                )
            }
        return currentOption1Items
    }

    private fun getOption2Items(): List<List<String>> {
        val option2Items = mutableListOf<List<String>>()

        // 立即送达(仅'今日配送'),options2和options3各只有一个选项，且都是当前时间 + 30分钟
        val current = Calendar.getInstance()
        // At 09:45 this label is "10", unpadded. The callback reports 0 for the immediate entry
        // and never reads this label.
        current.add(Calendar.MINUTE, 30)
        val hoursImmediate = mutableListOf<String>()
        hoursImmediate.add(current.get(Calendar.HOUR_OF_DAY).toString())
        option2Items.add(hoursImmediate)

        // 今日
        val todayCalendar = Calendar.getInstance()
        // Today's hours start one hour from now, raised to startHour if earlier. At 09:20 this
        // gives 10..22; at 07:10 it gives 8..22.
        // Counted on past 23 (24 at 23:xx), so the next day's hours are not taken for today's.
        val currentHour = todayCalendar.get(Calendar.HOUR_OF_DAY) + 1
        val hoursToday = mutableListOf<String>()
        if (currentHour <= endHour) {
            var startHourModified = startHour
            if (currentHour > startHour) {
                startHourModified = currentHour
            }
            for (i in startHourModified..endHour) {
                hoursToday.add(i.toString())
            }
        } else {
            // Keeps one entry at index 1 when no hour is left today; getOption3Items gives it a
            // single "" minute list as well.
            hoursToday.add("")
        }
        option2Items.add(hoursToday)

        // 明日
        if (enableTomorrow) {
            val hoursTomorrow = mutableListOf<String>()

            // Tomorrow always offers the whole window, e.g. 8..22, whatever the current time.
            for (i in startHour..endHour) {
                hoursTomorrow.add(i.toString())
            }

            option2Items.add(hoursTomorrow)
        }

        currentOption2Items = option2Items
        return currentOption2Items
    }

    private fun getFullMinuteList(): MutableList<String> {
        val fullMinuteList = mutableListOf<String>()
        // Zero-padded labels "00" to "59". toInt in the callback parses these and the unpadded
        // labels from getMinuteList alike.
        for (i in 0..59) {
            if (i < 10) {
                fullMinuteList.add("0$i")
            } else {
                fullMinuteList.add(i.toString())
            }
        }
        return fullMinuteList
    }

    private fun getOption3Items(): MutableList<MutableList<List<String>>> {
        // Each first-column entry needs one minute list per hour entry in the matching
        // getOption2Items list, because the callback indexes both with the same options2.
        val option3Items = mutableListOf<MutableList<List<String>>>()

        // 立即送达(仅'今日配送'),options2和options3各只有一个选项，且都是当前时间 + 30分钟
        val current = Calendar.getInstance()
        current.add(Calendar.MINUTE, 30)
        val minutesImmediate = mutableListOf<List<String>>()
        val immediateList = mutableListOf<String>()
        immediateList.add(current.get(Calendar.MINUTE).toString())
        minutesImmediate.add(immediateList)
        option3Items.add(minutesImmediate)

        // 今日
        val todayCalendar = Calendar.getInstance()
        // Computed the same way as in getOption2Items, so both agree on the first hour offered
        // today.
        val currentHour = todayCalendar.get(Calendar.HOUR_OF_DAY) + 1
        val currentMinute = todayCalendar.get(Calendar.MINUTE)
        val minutesToday = mutableListOf<List<String>>()

        // One list instance is added for every full hour, so changing it would change all of them.
        val fullMinuteList = getFullMinuteList()

        // With the defaults, exactly one of the four blocks below runs (currentHour up to 8, 9 to
        // 21, 22, or past 22), giving one entry per hour in hoursToday. At 07:10 this block gives
        // 30..59 for 8, full lists for 9 to 21 and ["0"] for 22: 15 entries for hours 8..22.
        if (currentHour <= startHour) {
            minutesToday.add(getMinuteList(startHour, startMinute))
            if (startHour + 1 <= endHour - 1) {
                for (i in (startHour + 1)..(endHour - 1)) {
                    minutesToday.add(fullMinuteList)
                }
            }
            minutesToday.add(getMinuteList(endHour, 0))
        }

        // At 09:20 currentHour is 10. This gives 20..59 for hour 10, full lists for 11..21 and
        // ["0"] for 22, which is 13 entries for hours 10..22. The first slot offered is one hour
        // from now.
        if (startHour + 1 <= endHour - 1 && currentHour <= endHour - 1 && startHour + 1 <= currentHour) {
            minutesToday.add(getMinuteList(currentHour, currentMinute))
            for (i in (currentHour + 1)..(endHour - 1)) {
                minutesToday.add(fullMinuteList)
            }
            minutesToday.add(getMinuteList(endHour, 0))
        }

        if (currentHour == endHour) {
            // Only the end hour is left. At 21:00 this gives ["0"], and at 21:15 it gives [""],
            // which the callback treats as no slot.
            minutesToday.add(getMinuteList(endHour, currentMinute))
        }

        if (currentHour > endHour) {
            // Past the window getMinuteList returns [""], matching the "" hour placeholder.
            minutesToday.add(getMinuteList(currentHour, currentMinute))
        }

        option3Items.add(minutesToday)

        // 明日
        if (enableTomorrow) {
            val minutesTomorrow = mutableListOf<List<String>>()
            // Tomorrow mirrors the full window: startMinute..59 for the start hour, full lists in
            // between, and 0..endMinute for the end hour.
            minutesTomorrow.add(getMinuteList(startHour, startMinute))
            if (startHour + 1 <= endHour - 1) {
                for (i in (startHour + 1)..(endHour - 1)) {
                    minutesTomorrow.add(fullMinuteList)
                }
            }
            minutesTomorrow.add(getMinuteList(endHour, 0))

            option3Items.add(minutesTomorrow)
        }

        currentOption3Items = option3Items
        return currentOption3Items
    }

    /**
     * 得到小时hour的分钟序列
     */
    private fun getMinuteList(hour: Int, minute: Int): MutableList<String> {
        // Labels here are unpadded, e.g. "5". Before the window the result is startMinute..59 and
        // past it a single "". At the start hour it runs from the later of minute and startMinute,
        // in between from minute, and at the end hour from minute to endMinute.
        val minutes = mutableListOf<String>()

        if (hour < startHour) {
            for (i in startMinute..59) {
                minutes.add(i.toString())
            }
            return minutes
        } else if (hour > endHour) {
            minutes.add("")
            return minutes
        }
        // start <= hour <= end
        if (hour == startHour) {
            if (minute <= startMinute) { // minute <= startMinute
                for (i in startMinute..59) {
                    minutes.add(i.toString())
                }
                return minutes
            } else if (minute > startMinute) { // minute > startMinute
                for (i in minute..59) {
                    minutes.add(i.toString())
                }
                return minutes
            }
        }
        // A middle hour, e.g. (12, 15), gives 15..59. This check is skipped when the window has no
        // hour between start and end.
        if (startHour + 1 <= endHour - 1) {
            if (hour <= endHour - 1 && startHour + 1 <= hour) {
                for (i in minute..59) {
                    minutes.add(i.toString())
                }
                return minutes
            }
        }
        if (hour == endHour) {
            // If minute is past endMinute, no slot is left: a single "", as for an hour past endHour.
            if (minute <= endMinute) { // minute <= endMinute
                // With endMinute 0, (22, 0) gives ["0"]; with endMinute 30, (22, 10) gives 10..30.
                for (i in minute..endMinute) {
                    minutes.add(i.toString())
                }
                return minutes
            }
            minutes.add("")
        }
        return minutes
    }

    fun showDiliverTimePicker(context: Context, listener: (time: Long) -> Unit) {
        //条件选择器初始化
        val pvOptions = OptionsPickerBuilder(context) { options1, options2, options3, v ->
            //返回的分别是三个级别的选中位置
            LogUtils.logi("options1: $options1, options2: $options2, options3: $options3")

            // First-column index 0 is immediate delivery, reported as 0 whatever the other columns
            // show.
            if (options1 == 0) {
                listener.invoke(0)
            } else if (options1 == 1) {
                // 今日
                val item2 = currentOption2Items[options1][options2]
                val item3 = currentOption3Items[options1][options2][options3]
                // An empty label means no slot is left today, which is reported as immediate (0).
                if (item2.isEmpty() || item3.isEmpty()) {
                    listener.invoke(0)
                    return@OptionsPickerBuilder
                }
                // Keeps today's date and sets only hour and minute, so labels "10" and "20" become
                // 10:20 today.
                val calendar = Calendar.getInstance()
                calendar.set(Calendar.HOUR_OF_DAY, item2.toInt())
                calendar.set(Calendar.MINUTE, item3.toInt())
                val chosenTime = calendar.timeInMillis
                calendar.add(Calendar.MINUTE, -30)
                val deliverMinuteStr =
                    (if (item3.toInt() < 10) ("0" + item3) else item3.toString())
                val minTime = calendar.get(Calendar.MINUTE)
                val minTimeStr = (if (minTime < 10) ("0" + minTime) else minTime.toString())
                listener.invoke(chosenTime)

            } else if (options1 == 2) {
                // 明日
                val item2 = currentOption2Items[options1][options2]
                val item3 = currentOption3Items[options1][options2][options3]

                val calendar = Calendar.getInstance()
                // add rolls the date over month and year ends, so 31 December becomes 1 January
                // before the hour and minute are set.
                calendar.add(Calendar.DAY_OF_YEAR, 1)
                calendar.set(Calendar.HOUR_OF_DAY, item2.toInt())
                calendar.set(Calendar.MINUTE, item3.toInt())
                val chosenTime = calendar.timeInMillis
                calendar.add(Calendar.MINUTE, -30)
                val minTime = calendar.get(Calendar.MINUTE)
                val minTimeStr = (if (minTime < 10) ("0" + minTime) else minTime.toString())
                val deliverMinuteStr =
                    (if (item3.toInt() < 10) ("0" + item3) else item3.toString())
                listener.invoke(chosenTime)
            }

        }
            .setLabels("", "时", "分")
            .isCenterLabel(true)
            .setCyclic(false, false, false)
            .build<Any>()
        // The lists are built here, at show time, so today's hours reflect the moment the picker
        // opens. The casts only adapt the element types to build<Any>().
        pvOptions.setPicker(
            getOption1Items() as MutableList<Any>,
            getOption2Items() as MutableList<MutableList<Any>>,
            getOption3Items() as MutableList<MutableList<MutableList<Any>>>
        )
        pvOptions.show()
    }
}
