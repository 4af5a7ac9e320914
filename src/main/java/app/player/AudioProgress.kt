/*
 * Holds the current sound's position and duration, both 0.0 until set, and sends them to JS under
 * the keys "position" and "duration".
 */
package app.player

import com.evrara.evrara.model.Emittable

/** The current sound's position and duration, in seconds. */
class AudioProgress : Emittable {
    private var position = 0.0
    private var duration = 0.0

    fun setPosition(seconds: Double) {
        position = seconds
    }

    fun setDuration(seconds: Double) {
        duration = seconds
    }

    override fun toMap(): HashMap<String, Any?> = hashMapOf("position" to position, "duration" to duration)
}
