package player.core

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * The media notification both players show: it tells the play state, a tap opens the activity
 * class, and its buttons broadcast the player's MEDIA_ACTION_* actions (play or pause, whichever
 * fits the state).
 */
open class MediaNotification(context: Context, private val id: Int, private val actions: List<String>) {
    private val context = context.applicationContext
    private val manager = NotificationManagerCompat.from(this.context)
    private var activityClass: Class<*>? = null
    private var shown = false
    private var playing = false
    protected var icon = android.R.drawable.ic_media_play

    init {
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("Playback").build()
        )
    }

    fun setActivityClass(clazz: Class<*>?) {
        activityClass = clazz
    }

    fun showNotification(isPlaying: Boolean) {
        playing = isPlaying
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(icon)
            .setContentTitle(context.applicationInfo.loadLabel(context.packageManager))
            .setContentText(if (isPlaying) "Playing" else "Paused")
            .setOngoing(isPlaying)
        for (action in actions.filter { it != if (isPlaying) "MEDIA_ACTION_PLAY" else "MEDIA_ACTION_PAUSE" }) {
            val intent = Intent(action).setPackage(context.packageName)
            val label = action.removePrefix("MEDIA_ACTION_").lowercase().replaceFirstChar { it.uppercase() }
            builder.addAction(0, label, PendingIntent.getBroadcast(context, action.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE))
        }
        activityClass?.let {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, Intent(context, it), PendingIntent.FLAG_IMMUTABLE))
        }
        manager.notify(id, builder.build())
        shown = true
    }

    /** Updates the play state of a notification that is shown; a hidden one stays hidden. */
    fun refreshNotification(isPlaying: Boolean = playing) {
        if (shown) showNotification(isPlaying)
    }

    fun hideNotification() {
        manager.cancel(id)
        shown = false
    }

    companion object {
        const val CHANNEL_ID = "playback"
    }
}
