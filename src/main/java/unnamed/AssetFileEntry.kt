package unnamed

/** One entry of an info.json: a file of [size] bytes, stored across the numbered asset parts. */
data class AssetFileEntry(val name: String, val size: Long)
