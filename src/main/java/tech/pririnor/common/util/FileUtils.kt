/*
 * Sums a directory tree's bytes and turns a byte count into a readable string with two decimals.
 */
package tech.pririnor.common.util

import java.io.File
import java.math.BigDecimal

object FileUtils {
    /**
     * get folder size
     *
     * @param file `File`
     * @return folder size
     */
    fun getFolderSize(file: File): Long {
        var size: Long = 0
        try {
            // listFiles gives null for a non-directory or an I/O error, so such a path counts as
            // 0; an exception midway keeps the sum so far.
            val fileList = file.listFiles() ?: return 0
            for (ele in fileList) {
                // 如果下面还有文件
                size += if (ele.isDirectory) {
                    getFolderSize(ele)
                } else {
                    ele.length()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return size
    }

    /**
     * 格式化单位
     *
     * @param size size
     * @return formatted size
     */
    fun getFormatSize(size: Long): String {
        // Each step divides by 1024 and the first unit under 1024 wins: 1536 gives 1.5 KB, printed
        // "1.50KB"; 500 gives "500Byte".
        val kiloByte = size / 1024.0
        if (kiloByte < 1) {
            return "${size}Byte"
        }
        val megaByte = kiloByte / 1024.0
        if (megaByte < 1) {
            // Passing the double through toString makes HALF_UP round its printed decimal digits.
            val result1 = BigDecimal(kiloByte.toString())
            return result1.setScale(2, BigDecimal.ROUND_HALF_UP)
                .toPlainString() + "KB"
        }

        val gigaByte = megaByte / 1024.0
        if (gigaByte < 1) {
            val result2 = BigDecimal(megaByte.toString())
            return result2.setScale(2, BigDecimal.ROUND_HALF_UP)
                .toPlainString() + "MB"
        }

        val teraByte = gigaByte / 1024.0
        if (teraByte < 1) {
            val result3 = BigDecimal(gigaByte.toString())
            return result3.setScale(2, BigDecimal.ROUND_HALF_UP)
                .toPlainString() + "GB"
        }
        // This BigDecimal takes the double's exact binary value rather than its string form.
        val result4 = BigDecimal(teraByte)
        return result4.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB"
    }
}
