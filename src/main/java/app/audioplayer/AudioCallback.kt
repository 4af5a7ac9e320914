/*
 * Declares the two events a sound player reports: progress and state changes.
 */
package app.audioplayer

import app.player.AudioProgress
import app.player.PlayerState

interface AudioCallback {
    fun onAudioProgress(progress: AudioProgress)

    fun onPlayerStateChanged(playerState: PlayerState)
}
