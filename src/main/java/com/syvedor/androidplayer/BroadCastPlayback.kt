/*
 * Maps a broadcast's action string to a command on the shared PlayerController: rewind, play, skip
 * forward or pause. An unknown or null action does nothing.
 */
package com.syvedor.androidplayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import player.core.Logger
import player.core.PlayerController

/**
 * **BroadCastPlayback** is a `BroadcastReceiver` which is invoked by an
 * `Intent` carrying a media action.
 */

class BroadCastPlayback : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        with(PlayerController) {

            // Checks initialisation before any getInstance call; when the player is not ready, the
            // receiver only logs an error.
            if (isInitialized()) {
                when (intent?.action) {
                    "MEDIA_ACTION_REWIND" -> {
                        // Rewind and skip both pass 15, with the unit defined by PlayerController.
                        getInstance().rewind(15)
                    }
                    "MEDIA_ACTION_PLAY" -> {
                        getInstance().run {
                            playMix()
                        }
                    }
                    "MEDIA_ACTION_FORWARD" -> {
                        getInstance().run {
                            skip(15)
                        }
                    }
                    "MEDIA_ACTION_PAUSE" -> {
                        getInstance().stopMix()
                    }
                }
            } else {
                Logger.error("BroadCastPlayback", "Player instance not initialised")
            }
        }
    }

    companion object

}
