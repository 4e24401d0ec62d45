/*
 * Holds a root and segments, and rebuilds relative Files from segment slices.
 */
package com.misadex

import java.io.File

data class FilePathComponents(val root: File, val segments: List<String>) {

    fun size(): Int = segments.size

    fun subPath(startIndex: Int, endIndex: Int): File {
        // The range is half-open: for segments a, b, c, subPath(1, 3) gives b/c, without the root.
        if (startIndex < 0 || startIndex > endIndex || endIndex > size()) {
            throw IllegalArgumentException()
        }
        val subList = segments.subList(startIndex, endIndex)
        return File(subList.joinToString(separator = File.separator))
    }

    fun isRooted(): Boolean = root.path.isNotEmpty()
}
