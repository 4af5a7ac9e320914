package player.core

import android.content.Context

/** The mix player's media notification; its buttons play and pause the mix. */
class PlaybackController private constructor(context: Context) :
    MediaNotification(context, 1, listOf("MEDIA_ACTION_PLAY", "MEDIA_ACTION_PAUSE")) {

    fun setPlaying(isPlaying: Boolean) = show(isPlaying)

    fun setSuspended(isPlaying: Boolean) = refresh(isPlaying)

    fun pause() = hide()

    /** Takes the notification's icon, a drawable resource id. */
    fun setSessionId(iconId: Int) {
        icon = iconId
        refresh()
    }

    companion object {
        private var instance: PlaybackController? = null

        fun initialize(context: Context) {
            instance = PlaybackController(context)
        }

        fun getInstance(): PlaybackController? = instance
    }
}
