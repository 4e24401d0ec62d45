/*
 * Holds a text colour, white by default, and four font-style flags.
 */
package com.misadex

import android.graphics.Color

data class StyleSpan(
    val color: Int = Color.WHITE,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val strikethrough: Boolean = false
)
