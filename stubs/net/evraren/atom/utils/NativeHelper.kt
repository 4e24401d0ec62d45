// Stand-in for the app's native codec (a JNI library that can't be had here). It decodes and
// encodes nothing: both calls hand the text back unchanged.
package net.evraren.atom.utils

object NativeHelper {
    /** Encodes text for storage or transport (mode picks the scheme); here it passes through. */
    @JvmStatic
    fun foo2(text: String, mode: Int): String? = text

    /** Decodes what foo2 or the server encoded (mode picks the scheme); here it passes through. */
    @JvmStatic
    fun foo3(text: String, mode: Int): String? = text
}
