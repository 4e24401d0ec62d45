package com.misadex

import java.io.File
import java.io.IOException

/**
 * The message is fixed at construction from file, other and reason.
 */
open class FileException(
    val file: File, val other: File? = null, val reason: String? = null
) : IOException(constructMessage(file, other, reason))
