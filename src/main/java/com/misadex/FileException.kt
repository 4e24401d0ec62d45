package com.misadex

import java.io.File
import java.io.IOException

/**
 * An IOException tied to a file, with an optional second file and a reason kept as fields and put
 * into the message, for example "a -> b: exists".
 */
open class FileException(
    val file: File, val other: File? = null, val reason: String? = null
) : IOException(constructMessage(file, other, reason))

/**
 * "file", then " -> other" and ": reason" for each that is given.
 */
private fun constructMessage(file: File, other: File?, reason: String?): String {
    val message = StringBuilder(file.toString())
    if (other != null) message.append(" -> ").append(other)
    if (reason != null) message.append(": ").append(reason)
    return message.toString()
}
