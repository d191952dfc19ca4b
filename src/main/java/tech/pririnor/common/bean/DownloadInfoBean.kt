/*
 * Mutable download state holding the path, URL, total size and read count.
 */
package tech.pririnor.common.bean

data class DownloadInfoBean(
    var savePath: String? = null,
    var contentLength: Long = 0L,
    var readLength: Long = -1L,
    var url: String? = null
)
