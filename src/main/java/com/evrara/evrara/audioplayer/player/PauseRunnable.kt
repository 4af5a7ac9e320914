/*
 * Runs on the main looper when a scheduled pause fires, pausing every player through the service.
 */
package com.evrara.evrara.audioplayer.player

import player.core.Logger as AudioLogger

internal class PauseRunnable(private val service: AudioPlayerService) : Runnable {
    override fun run() {
        AudioLogger.debug("AudioPlayerService", "Pausing player...")
        service.pauseAllPlayers()
    }
}
