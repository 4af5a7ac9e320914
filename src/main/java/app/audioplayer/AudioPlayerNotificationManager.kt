/*
 * Holds the sound player's media notification, id 2, with rewind, play or pause, and forward
 * buttons; getInstance returns null until initialize runs.
 */
package app.audioplayer

import android.content.Context
import player.core.MediaNotification

/** The sound player's media notification; its buttons play, pause, skip and rewind. */
class AudioPlayerNotificationManager private constructor(context: Context) : MediaNotification(
    context, 2, listOf("MEDIA_ACTION_REWIND", "MEDIA_ACTION_PLAY", "MEDIA_ACTION_PAUSE", "MEDIA_ACTION_FORWARD")
) {
    companion object {
        private var instance: AudioPlayerNotificationManager? = null

        /**
         * Each call replaces the instance that is held.
         */
        fun initialize(context: Context) {
            instance = AudioPlayerNotificationManager(context)
        }

        fun getInstance(): AudioPlayerNotificationManager? = instance
    }
}
