/*
 * Holds one track's metadata, cover-image details and its list of Sound entries as mutable
 * properties, and exposes them as a string-keyed map for emitting.
 */
package app.track

import com.evrara.evrara.model.Emittable
import java.io.Serializable

class Track(): Serializable, Emittable {
    var id: String = ""
    var title: String = ""
    var album: String = ""
    var artist: String = ""
    var imageUrl: String? = ""
    var imageLocalPath: String? = ""
    var imageOrigin: String = ""
    /**
     * Image sizes are Floats, and TrackMapper converts any numeric input to them.
     */
    var imageWidth: Float = 0.0f
    var imageHeight: Float = 0.0f
    var startPlaybackImmediately: Boolean = false
    var sounds: List<Sound> = listOf()

    /**
     * The sounds entry holds the Sound objects themselves, not their maps, while the other entries
     * are plain values.
     */
    override fun toMap(): HashMap<String, Any?> {
        return hashMapOf(
            "id" to id,
            "title" to title,
            "album" to album,
            "artist" to artist,
            "imageUrl" to imageUrl,
            "imageLocalPath" to imageLocalPath,
            "imageOrigin" to imageOrigin,
            "imageWidth" to imageWidth,
            "imageHeight" to imageHeight,
            "startPlaybackImmediately" to startPlaybackImmediately,
            "sounds" to sounds
        )
    }

    companion object
}
