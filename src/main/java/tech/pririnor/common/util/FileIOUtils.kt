package tech.pririnor.common.util

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * 文件读写工具
 */
object FileIOUtils {

    fun getFileByPath(filePath: String?): File? {
        return if (filePath.isNullOrBlank()) null else File(filePath)
    }

    /**
     * Writes the stream to the file, replacing it, and closes the stream. Parent directories are
     * created when missing. Returns false on any IO error.
     */
    fun writeFileFromIS(filePath: String, inputStream: InputStream?): Boolean {
        return writeFileFromIS(getFileByPath(filePath), inputStream)
    }

    fun writeFileFromIS(file: File?, inputStream: InputStream?): Boolean {
        if (file == null || inputStream == null || !createOrExistsParent(file)) {
            inputStream?.close()
            return false
        }
        return try {
            inputStream.use { input ->
                FileOutputStream(file, false).use { output -> input.copyTo(output) }
            }
            true
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Writes the text as UTF-8, replacing the file.
     */
    fun writeFileFromString(file: File?, content: String?): Boolean {
        if (file == null || content == null || !createOrExistsParent(file)) return false
        return try {
            file.writeText(content, Charsets.UTF_8)
            true
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    fun writeFileFromString(filePath: String, content: String?): Boolean {
        return writeFileFromString(getFileByPath(filePath), content)
    }

    /**
     * Reads the file as UTF-8; null when it is missing or unreadable.
     */
    fun readFile2String(file: File?): String? {
        if (file == null || !file.isFile) return null
        return try {
            file.readText(Charsets.UTF_8)
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    fun readFile2String(filePath: String): String? {
        return readFile2String(getFileByPath(filePath))
    }

    private fun createOrExistsParent(file: File): Boolean {
        val parent = file.parentFile ?: return true
        return parent.isDirectory || parent.mkdirs()
    }
}
