/*
 * Builds a Sound from a string-keyed map, copying each known key through read with an empty, false
 * or zero fallback.
 */
package app.track

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object SoundMapper {
    private val gson: Gson by lazy { GsonBuilder().create() }

    private fun buildSound(map: HashMap<String, Any>): Sound {
        var sound = Sound()

        sound.id = map.read("id", "")
        sound.url = map.read("url", "")
        sound.localPath = map.read("localPath", "")
        sound.origin = map.read("origin", "")
        sound.name = map.read("name", "")
        sound.type = map.read("type", "")
        sound.isLeading = map.read("isLeading", false)
        // Any numeric type is accepted, so an Int 1 or Double 0.5 becomes 1.0f or 0.5f.
        sound.volume = (map.read<Any?>("volume", 0.0f) as Number).toFloat()

        return sound
    }

    fun fromMap(map: HashMap<String, Any>): Sound {
        return buildSound(map)
    }
}
