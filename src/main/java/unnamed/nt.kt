package unnamed

object nt {
    /** Always throws IllegalStateException(message). */
    @JvmStatic
    fun m(message: String): Nothing = throw IllegalStateException(message)
}
