/*
 * Builds a Track from a string-keyed map: scalar fields come through read with empty, false or
 * zero fallbacks. Then each map found inside an iterable under sounds is turned into a Sound
 * through SoundMapper, in order.
 */
package app.track

import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder

object TrackMapper {
    private val gson: Gson by lazy { GsonBuilder().create() }

    private fun buildTrack(map: HashMap<String, Any>): Track {
        val track = Track()
        track.id = map.read("id", "")
        track.title = map.read("title", "")
        track.album = map.read("album", "")
        track.artist = map.read("artist", "")
        track.imageUrl = map.read("imageUrl", "")
        track.imageLocalPath = map.read("imageLocalPath", "")
        track.imageOrigin = map.read("imageOrigin", "")
        // Cast to Number so Int or Double widths from parsed data still become Float.
        track.imageWidth =
            (map.read<Any?>("imageWidth", 0.0f) as Number).toFloat()
        track.imageHeight =
            (map.read<Any?>("imageHeight", 0.0f) as Number).toFloat()
        track.startPlaybackImmediately = map.read("startPlaybackImmediately", false)

        var sounds: List<Sound> = mutableListOf()
        val itr = map["sounds"]
        if (itr != null) {
            Log.e("RAAARGH", "it is $itr")
            // A non-iterable value is ignored, leaving no sounds, and items that are not maps are
            // skipped, so a list of two maps and one string yields two sounds.
            if (itr is Iterable<*>) {
                itr.forEachIndexed { idx, value ->
                    Log.e("RAAARGH", "\t$idx: $value")
                    if (value is HashMap<*, *>) {
                        sounds = sounds + SoundMapper.fromMap(value as HashMap<String, Any>)
                    }
                }
            }
        }

        track.sounds = sounds.toList()


        return track
    }

    fun fromMap(map: HashMap<String, Any>): Track {
        return buildTrack(map)
    }
}
