package com.misadex

import java.io.File

data class FilePathComponents(val root: File, val segments: List<String>) {

    fun c(): Int = segments.size

    /**
     * Joins segments from startIndex up to, not including, endIndex; root is left out.
     */
    fun e(startIndex: Int, endIndex: Int): File {
        if (startIndex < 0 || startIndex > endIndex || endIndex > c()) {
            throw IllegalArgumentException()
        }
        val subList = segments.subList(startIndex, endIndex)
        return File(subList.joinToString(separator = File.separator))
    }

    fun d(): Boolean = root.path.isNotEmpty()
}
