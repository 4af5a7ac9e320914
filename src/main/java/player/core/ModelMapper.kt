package player.core

import app.audioplayer.ReverbEffect
import com.google.android.exoplayer2.audio.AuxEffectInfo

/**
 * Only id and level are passed into the AuxEffectInfo.
 */
fun ReverbEffect.toAudioEffect(): AuxEffectInfo {
    return AuxEffectInfo(id, level)
}
