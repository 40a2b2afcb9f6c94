package unnamed

object fp {
    /** Always throws IllegalArgumentException(message). */
    @JvmStatic
    fun i(message: String): Nothing = throw IllegalArgumentException(message)
}
