/*
 * Looks up a key in a string-keyed map, returning the supplied default when absent.
 */
package app.track

fun <ReturnType> HashMap<String, Any>.read(
    key: String,
    default: ReturnType
): ReturnType {
    try {
        return if (containsKey(key))
            this[key] as ReturnType
        else default
    } catch (e: Exception) {
        return default
    }
}
