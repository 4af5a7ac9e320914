package app.audioplayer

import android.media.audiofx.EnvironmentalReverb

/** An environmental reverb on a player's audio session that keeps the level it is sent at. */
class ReverbEffect(priority: Int, audioSession: Int, var level: Float) : EnvironmentalReverb(priority, audioSession)
