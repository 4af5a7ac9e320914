/*
 * Reacts to broadcast intents by calling the process-wide AudioPlayer singleton. Four action
 * strings map to play, pause, fast-forward and rewind. Every action is ignored if the player has
 * not been initialized yet.
 */
package com.evrara.evrara.audioplayer.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.audioplayer.AudioPlayer
import player.core.Logger as AudioLogger

// Handles media control actions delivered as broadcast intents
class AudioBroadCastPlayback: BroadcastReceiver() {

    companion object {
        private const val MEDIA_ACTION_PLAY = "MEDIA_ACTION_PLAY"
        private const val MEDIA_ACTION_FORWARD = "MEDIA_ACTION_FORWARD"
        private const val MEDIA_ACTION_REWIND = "MEDIA_ACTION_REWIND"
        private const val MEDIA_ACTION_PAUSE ="MEDIA_ACTION_PAUSE"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // This check prevents getPlayerInstance from being called before init; intents that arrive
        // earlier are only logged.
        if (AudioPlayer.isInitialized()) {
            // A null intent or an unrecognised action matches no branch and does nothing.
            when (intent?.action) {
                MEDIA_ACTION_PLAY -> {
                    AudioPlayer.getPlayerInstance().startPlayback()
                }
                MEDIA_ACTION_PAUSE -> {
                    AudioPlayer.getPlayerInstance().pausePlayback()
                }
                MEDIA_ACTION_FORWARD -> {
                    // Uses the same fixed 15.0 step and empty sound name as the module's skip and
                    // rewind.
                    AudioPlayer.getPlayerInstance().fastForward(15.0,"")
                }
                MEDIA_ACTION_REWIND -> {
                    AudioPlayer.getPlayerInstance().rewind(15.0,"")
                }
            }
        } else {
            AudioLogger.error("AudioBroadCastPlayback", "Player instance not initialised")
        }
    }
}
