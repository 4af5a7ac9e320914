package player.core

import android.content.Context

/** The mix player's media notification; its buttons play and pause the mix. */
class PlaybackController private constructor(context: Context) :
    MediaNotification(context, 1, listOf("MEDIA_ACTION_PLAY", "MEDIA_ACTION_PAUSE")) {

    /** Takes the notification's icon, a drawable resource id. */
    fun setNotificationIcon(iconId: Int) {
        icon = iconId
        refreshNotification()
    }

    companion object {
        private var instance: PlaybackController? = null

        fun initialize(context: Context) {
            instance = PlaybackController(context)
        }

        fun getInstance(): PlaybackController? = instance
    }
}
