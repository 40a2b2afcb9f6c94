package unnamed

/** The transform that kotlin.collections.ArraysKt.t hands to ByteArray.joinToString. */
typealias ByteFormatter = (Byte) -> CharSequence
