/*
 * Holds one sound's settings as mutable properties with empty, false or zero defaults, and exposes
 * them as a string-keyed map for emitting.
 */
package app.track

import com.evrara.evrara.model.Emittable
import java.io.Serializable

class Sound(): Serializable, Emittable {
    var id: String = ""
    var url: String? = ""
    var localPath: String? = ""
    var origin: String = ""
    var name: String = ""
    var type: String = ""
    var isLeading: Boolean = false
    var volume: Float = 0.0f

    /**
     * Keys match the ones SoundMapper reads back.
     */
    override fun toMap(): HashMap<String, Any?> {
        return hashMapOf(
            "id" to id,
            "url" to url,
            "localPath" to localPath,
            "origin" to origin,
            "name" to name,
            "type" to type,
            "isLeading" to isLeading,
            "volume" to volume
        )
    }

    companion object
}
