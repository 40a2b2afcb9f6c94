/*
 * Thin wrappers over Kotlin array extensions for copying, dropping, filling and joining to text,
 * compiled into the ArraysKt facade class. Two wrappers take a defaultMask in which a set bit
 * replaces the matching argument with its default.
 */
@file:JvmMultifileClass
@file:JvmName("ArraysKt")

package kotlin.collections

import java.io.IOException
import unnamed.ByteFormatter
import unnamed.SlotMarker

/**
 * Copies source elements from startIndex up to, but not including, endIndex into destination,
 * starting at destinationOffset. Indices out of range throw.
 */
public fun j(source: IntArray, destination: IntArray, destinationOffset: Int, startIndex: Int, endIndex: Int) {
    source.copyInto(destination, destinationOffset, startIndex, endIndex)
}

public fun k(source: LongArray, destination: LongArray, destinationOffset: Int, startIndex: Int, endIndex: Int) {
    source.copyInto(destination, destinationOffset, startIndex, endIndex)
}

public fun l(source: Array<Any?>, destination: Array<Any?>, destinationOffset: Int, startIndex: Int, endIndex: Int) {
    source.copyInto(destination, destinationOffset, startIndex, endIndex)
}

public fun m(source: ShortArray, destination: ShortArray, destinationOffset: Int, startIndex: Int, endIndex: Int) {
    source.copyInto(destination, destinationOffset, startIndex, endIndex)
}

/**
 * Copies source indices 0 until endIndex into the start of destination.
 */
public fun n(source: IntArray, destination: IntArray, endIndex: Int) {
    source.copyInto(destination, endIndex = endIndex)
}

/**
 * Source and destination offsets are always 0. With mask 8 the whole source is copied, and with
 * mask 0 only the first endIndex elements are copied.
 */
public fun o(source: Array<Any?>, destination: Array<Any?>, endIndex: Int, defaultMask: Int) {
    // Bit 8 of defaultMask selects the default end index, the size of the source.
    source.copyInto(destination, 0, 0, if ((defaultMask and 8) != 0) source.size else endIndex)
}

/**
 * Arrays with fewer than two elements give an empty list.
 */
public fun p(array: Array<Any?>): List<Any?> {
    return array.drop(2)
}

public fun q(array: IntArray) {
    array.fill(-1)
}

public fun r(array: Array<Any?>, element: SlotMarker?) {
    array.fill(element)
}

/**
 * Elements are separated by ", ". A null transform appends each element's string form.
 */
public fun s(array: Array<Any?>, builder: StringBuilder, transform: ((Any?) -> CharSequence)?) {
    array.joinTo(builder, prefix = "<", postfix = ">", transform = transform)
}

/**
 * For example, mask 14 with separator "-" turns bytes [1, 2, 3] into "1-2-3". A clear bit with a
 * null string argument throws a NullPointerException. A limit of -1 means no limit, and the
 * truncation marker is always "...".
 */
@Throws(IOException::class)
public fun t(bytes: ByteArray, separator: String?, prefix: String?, postfix: String?, limit: Int, transform: ByteFormatter?, defaultMask: Int): String {
    // Each set bit of defaultMask selects the default value of the matching argument.
    return bytes.joinToString(
        separator = if ((defaultMask and 1) != 0) ", " else separator!!,
        prefix = if ((defaultMask and 2) != 0) "" else prefix!!,
        postfix = if ((defaultMask and 4) != 0) "" else postfix!!,
        limit = if ((defaultMask and 8) != 0) -1 else limit,
        truncated = "...",
        transform = if ((defaultMask and 32) != 0) null else transform,
    )
}
