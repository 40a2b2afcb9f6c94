/*
 * Thin wrappers over Kotlin collection extensions for adding, dropping, taking, joining, set
 * operations, minimum and maximum, zipping and conversion, compiled into the CollectionsKt facade
 * class.
 */
@file:JvmMultifileClass
@file:JvmName("CollectionsKt")

package kotlin.collections

import kotlin.text.MatchNamedGroupCollection

public fun c(collection: MutableCollection<Any?>, elements: Iterable<Any?>) {
    collection.addAll(elements)
}

public fun d(collection: MutableCollection<Any?>, elements: Sequence<Any?>) {
    collection.addAll(elements)
}

/**
 * A Collection reports its size. Any other Iterable yields 10 without being iterated.
 */
public fun e(iterable: Iterable<Any?>): Int {
    return if (iterable is Collection<*>) iterable.size else 10
}

public fun f(collection: Collection<Any?>, element: Any?): Boolean {
    return collection.contains(element)
}

/**
 * A negative count throws an IllegalArgumentException.
 */
public fun g(list: List<Any?>, count: Int): List<Any?> {
    return list.drop(count)
}

/**
 * An empty list gives an empty list.
 */
public fun h(list: List<Any?>): List<Any?> {
    return list.dropLast(1)
}

public fun i(groups: MatchNamedGroupCollection): IntRange {
    return groups.indices
}

/**
 * The result keeps the iteration order of set.
 */
public fun j(set: Set<Any?>, other: Set<Any?>): Set<Any?> {
    return set.intersect(other)
}

public fun k(list: List<Any?>, builder: StringBuilder, separator: String): Appendable {
    return list.joinTo(builder, separator)
}

/**
 * Works like the byte-array join, but with no limit. A clear bit with a null string argument
 * throws a NullPointerException.
 */
public fun l(iterable: Iterable<Any?>, separator: String?, prefix: String?, postfix: String?, transform: ((Any?) -> CharSequence)?, defaultMask: Int): String {
    // Each set bit of defaultMask selects the default value of the matching argument.
    return iterable.joinToString(
        separator = if ((defaultMask and 1) != 0) ", " else separator!!,
        prefix = if ((defaultMask and 2) != 0) "" else prefix!!,
        postfix = if ((defaultMask and 4) != 0) "" else postfix!!,
        limit = -1,
        truncated = "...",
        transform = if ((defaultMask and 32) != 0) null else transform,
    )
}

/**
 * Returns null for an empty list.
 */
public fun m(list: List<Any?>, comparator: Comparator<Any?>): Any? {
    return list.maxWithOrNull(comparator)
}

/**
 * Returns null for an empty list.
 */
public fun n(list: ArrayList<Comparable<Any?>>): Comparable<Any?>? {
    return list.minOrNull()
}

public fun o(list: List<Any?>, other: List<Any?>): List<Any?> {
    return list + other
}

/**
 * Removes every element for which the predicate returns false. The Boolean result of the call is
 * discarded.
 */
public fun p(set: java.util.AbstractSet<Any?>, predicate: (Any?) -> Boolean) {
    set.retainAll(predicate)
}

/**
 * Throws a NoSuchElementException when the collection is empty and an IllegalArgumentException
 * when it has more than one element.
 */
public fun q(collection: Collection<Any?>): Any? {
    return collection.single()
}

/**
 * A negative count throws.
 */
public fun r(list: List<Any?>, count: Int): List<Any?> {
    return list.take(count)
}

/**
 * A list shorter than 99 elements is returned whole.
 */
public fun s(list: List<Any?>): List<Any?> {
    return list.takeLast(99)
}

public fun t(list: ArrayList<Int>): IntArray {
    return list.toIntArray()
}

/**
 * Keeps the collection's iteration order and drops duplicates.
 */
public fun u(collection: java.util.AbstractCollection<Any?>): Set<Any?> {
    return collection.toSet()
}

/**
 * Pairs stop at the length of the shorter list.
 */
public fun v(list: List<Any?>, other: ArrayList<Any?>): List<Pair<Any?, Any?>> {
    return list.zip(other)
}
