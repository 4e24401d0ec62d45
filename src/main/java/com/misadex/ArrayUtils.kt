/*
 * Treats a slice of an array, given by a start index and a length, as a list: it can compare the
 * slice with a list, hash it and render it as text. It can also make typed arrays of nulls and
 * clear slots. The public subarray functions only forward to the implementations below. Nothing
 * checks that start plus length fits the array, so an out-of-range slice throws from the array
 * access.
 */
package com.misadex

public fun <T : Any?> subarrayContentEquals(array1: Array<T?>, startIndex1: Int, length1: Int, array2: List<T?>): Boolean {
    return listContentEquals(array1, startIndex1, length1, array2)
}

public fun <T : Any?> subarrayContentHashCode(array: Array<T?>, startIndex: Int, length: Int): Int {
    return contentHashCodeImpl(array, startIndex, length)
}

public fun <T : Any?> subarrayContentToString(array: Array<T?>, startIndex: Int, length: Int, thisCollection: Collection<T?>): String {
    return contentToStringImpl(array, startIndex, length, thisCollection)
}

@Suppress("UNCHECKED_CAST")
public fun <T : Any> arrayOfNulls(length: Int): Array<T?> {
    // A negative length throws IllegalArgumentException, and zero gives an empty array.
    require(length >= 0) { "capacity must be non-negative." }

    return kotlin.arrayOfNulls<Any>(length) as Array<T?>
}

public fun <T : Any> Array<T?>.copyOfArray(newSize: Int): Array<T?> {
    return copyOf(newSize)
}

@Suppress("UNCHECKED_CAST")
public fun <T : Any> Array<T?>.resetAt(index: Int) {
    (this as Array<Any?>)[index] = null
}

public fun <T : Any> Array<T?>.resetRange(fromIndex: Int, toIndex: Int) {
    // Clears the half-open range, so equal bounds clear nothing.
    for (index in fromIndex until toIndex) {
        resetAt(index)
    }
}

public fun <T> listContentEquals(
    a: Array<T?>,
    aFromIndex: Int,
    length: Int,
    b: List<T>
): Boolean {
    // Sizes are checked first so that b is only indexed within bounds; a zero-length slice equals
    // only an empty list.
    if (length != b.size) return false

    for (i in 0 until length) {
        if (a[aFromIndex + i] != b[i]) {
            return false
        }
    }
    return true
}

internal fun <T> contentHashCodeImpl(
    array: Array<T?>,
    fromIndex: Int,
    length: Int
): Int {
    var result = 1
    for (i in 0 until length) {
        // Folds with 31 the way List.hashCode does, and a null counts as 0. For example, elements
        // 1 and 2 give 31*(31*1+1)+2 = 994.
        result = 31 * result + array[fromIndex + i].hashCode()
    }
    return result
}

internal fun <T> contentToStringImpl(array: Array<T?>, fromIndex: Int, length: Int, thisCollection: Collection<T?>): String {
    val result = StringBuilder(2 + 3 * length)
    result.append("[")
    for (i in 0 until length) {
        if (i > 0) result.append(", ")
        val element = array[fromIndex + i]
        // A slot holding the collection itself prints as a marker instead of recursing into its
        // own toString.
        if (element === thisCollection) result.append("(this Collection)") else result.append(element)
    }
    result.append("]")
    return result.toString()
}
