package unnamed

/** The element that kotlin.collections.ArraysKt.r fills an array with. */
class SlotMarker
