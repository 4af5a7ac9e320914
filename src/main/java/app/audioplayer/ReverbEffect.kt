package app.audioplayer

import android.media.audiofx.EnvironmentalReverb

/** An environmental reverb on a player's audio session that keeps the level it is sent at. */
class ReverbEffect(priority: Int, audioSession: Int, var level: Float) : EnvironmentalReverb(priority, audioSession) {
    /** The preset both players' reverbs are set to. */
    companion object {
        const val DECAY_HF_RATIO: Short = 2000
        const val REFLECTION_LEVEL: Short = 1000
        const val REFLECTION_DELAY = 3
        const val DECAY_TIME = 10000
        const val DENSITY: Short = 500
        const val DIFFUSION: Short = 1000
        const val REVERB_LEVEL: Short = 1000
        const val REVERB_DELAY = 100
        const val ROOM_LEVEL: Short = 0
        const val ROOM_HF_LEVEL: Short = 1000
    }
}
