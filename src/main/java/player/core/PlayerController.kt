/*
 * Gives the app one shared controller that sends playback commands to a bound PlayerService on the
 * main thread. init builds the instance and posts the bindService call. When the service connects,
 * the binder hands over the PlayerService, bound is set and the onReady callback runs. Until then
 * service is null, so posted commands do nothing and queries report defaults such as 0 or false.
 * Callers should register setOnReady before the connection completes, and read playerInstance only
 * after isInitialized returns true.
 */
package player.core

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.syvedor.androidplayer.PlayerService
import java.util.HashMap

class PlayerController {
    /**
     * Stays null until onServiceConnected, and every method reaches it through safe calls, so
     * commands posted before the connection are dropped rather than queued.
     */
    private var service: PlayerService? = null
    private var bound = false
    private var appContext: Context? = null
    private val connection = PlayerServiceConnection()
    /**
     * Called from onServiceConnected, so it only fires if it is set before the binding completes.
     */
    private var onReady: (() -> Unit)? = null

    /**
     * Lets the companion's init refuse to build a second controller.
     */
    enum class InitState {
        NOT_INITIATED,
        INITIATED
    }

    /**
     * Both storing the context and binding happen inside the posted block. Keeping the application
     * context ties the binding to the application rather than to a caller such as an Activity, and
     * BIND_AUTO_CREATE starts the service if it is not running.
     */
    private fun connectService(context: Context) {
        Handler(Looper.getMainLooper()).post {
            appContext = context.applicationContext
            appContext?.bindService(
                Intent(appContext, PlayerService::class.java),
                connection,
                Context.BIND_AUTO_CREATE
            )
        }
    }

    private inner class PlayerServiceConnection : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Expects the service to return a PlayerService.PlayerBinder; any other binder makes
            // this cast throw ClassCastException.
            val binder = service as PlayerService.PlayerBinder
            // The qualified this is needed because the parameter named service hides the field.
            this@PlayerController.service = binder.getService()
            bound = true
            onReady?.invoke()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            bound = false
        }
    }

    /**
     * Like the other commands, this posts to the main thread, so calls from any thread reach the
     * service in the order they were posted.
     */
    fun setTrackReverb(playerTag: String, level: Float) {
        Handler(Looper.getMainLooper()).post {
            service?.setReverbLevel(playerTag, level)
        }
    }

    fun setTrackSpeed(playerTag: String, speed: Float) {
        Handler(Looper.getMainLooper()).post {
            service?.setSpeed(playerTag, speed)
        }
    }

    /**
     * The callback is handed over when the posted block runs; if the service is not connected by
     * then, it is never registered.
     */
    fun observeState(stateCallback: (PlayerService.PlaybackState) -> Unit) {
        Handler(Looper.getMainLooper()).post {
            service?.setStateCallback(stateCallback)
        }
    }

    fun skip(seconds: Int) {
        Handler(Looper.getMainLooper()).post {
            service?.seekAll(seconds)
        }
    }

    fun cancelPauseTimer() {
        Handler(Looper.getMainLooper()).post {
            service?.cancelPauseTimer()
        }
    }

    fun stopMix() {
        Handler(Looper.getMainLooper()).post {
            service?.stopAll()
        }
    }

    /**
     * Returns the answer through the callback because the read happens later on the main thread.
     * Both a missing service and any exception give 0.
     */
    fun requestPosition(positionCallback: (Int) -> Unit) {
        Handler(Looper.getMainLooper()).post {
            try {
                val position = service?.getCurrentPosition()?.toInt() ?: 0
                positionCallback.invoke(position)
            } catch (e: Exception) {
                Logger.error("Error: " + e.message, "Player")
                positionCallback.invoke(0) // fallback if error
            }
        }
    }

    /**
     * Unlike most members, this runs on the calling thread and returns a new empty map when no
     * service is connected.
     */
    fun getMetadata(): HashMap<String, HashMap<String, String>> {
        return service?.getMetadata() ?: HashMap()
    }

    /**
     * Reports false, not true, when no service is connected.
     */
    fun requestPaused(statusCallback: (Boolean) -> Unit) {
        Handler(Looper.getMainLooper()).post {
            val result = service?.allPlayersIdle() ?: false
            statusCallback.invoke(result)
        }
    }

    fun requestPlaying(statusCallback: (Boolean) -> Unit) {
        Handler(Looper.getMainLooper()).post {
            val result = service?.isAnyPlaying() ?: false
            statusCallback.invoke(result)
        }
    }

    fun pauseMix() {
        Handler(Looper.getMainLooper()).post {
            service?.pauseAll()
        }
    }

    fun playMix() {
        Handler(Looper.getMainLooper()).post {
            service?.resumeAll()
        }
    }

    fun removeAllTracks() {
        Handler(Looper.getMainLooper()).post {
            service?.releaseAll()
        }
    }

    fun removeTrack(name: String) {
        Handler(Looper.getMainLooper()).post {
            service?.removePlayer(name)
        }
    }

    fun resetTrackPitch(playerTag: String) {
        Handler(Looper.getMainLooper()).post {
            service?.resetPitch(playerTag)
        }
    }

    fun removeTrackReverb(playerTag: String) {
        Handler(Looper.getMainLooper()).post {
            service?.removeReverb(playerTag)
        }
    }

    fun resetTrackSpeed(playerTag: String) {
        Handler(Looper.getMainLooper()).post {
            service?.resetSpeed(playerTag)
        }
    }

    fun rewind(seconds: Int) {
        Handler(Looper.getMainLooper()).post {
            service?.rewindAll(seconds)
        }
    }

    fun fastForward(seconds: Int) {
        Handler(Looper.getMainLooper()).post {
            service?.fastForwardAll(seconds)
        }
    }

    fun setNotificationIcon(iconId: Int) {
        Handler(Looper.getMainLooper()).post {
            service?.setNotificationIcon(iconId)
        }
    }

    fun setNotificationVisible(visible: Boolean) {
        Handler(Looper.getMainLooper()).post {
            service?.setNotificationVisible(visible)
        }
    }

    fun loadTrack(name: String, pathToFile: String) {
        Handler(Looper.getMainLooper()).post {
            service?.loadFile(name, pathToFile)
        }
    }

    fun setTrackVolume(playerTag: String, volume: Float) {
        Handler(Looper.getMainLooper()).post {
            service?.setVolume(playerTag, volume)
        }
    }

    /**
     * Calls the service right away without posting, so it only has an effect if the service is
     * already connected.
     */
    fun setNotificationClass(notificationClass: Class<*>) {
        service?.setActivityClass(
            notificationClass,
        )
    }


    fun setOnReady(onReady: () -> Unit) {
        this.onReady = onReady
    }

    fun setPauseTimer(minutes: Int) {
        Handler(Looper.getMainLooper()).post {
            service?.schedulePause(minutes)
        }
    }

    fun setTrackPitch(playerTag: String, pitch: Float) {
        Handler(Looper.getMainLooper()).post {
            service?.setPitch(playerTag, pitch)
        }
    }

    /**
     * As with observeState, a listener set before the service connects is lost.
     */
    fun onPlaybackEnd(playbackEndEvent: () -> Unit) {
        Handler(Looper.getMainLooper()).post {
            service?.setPlaybackEndListener(playbackEndEvent)
        }
    }

    companion object {
        /**
         * Kept in the companion so a repeated init is rejected for the whole process. It changes
         * only after construction and connectService succeed, so a failed attempt can be retried.
         */
        private var state: InitState = InitState.NOT_INITIATED
        /**
         * The body runs later on the main thread, so isInitialized can still be false just after
         * init returns. onInitiated runs before the binding completes.
         */
        fun init(context: Context, onInitiated: () -> Unit) {
            Handler(Looper.getMainLooper()).post {
                if (state == InitState.NOT_INITIATED) {
                    try {
                        playerInstance = PlayerController()
                        playerInstance.connectService(context)
                        state = InitState.INITIATED
                        onInitiated.invoke()
                    } catch (e: Exception) {
                        Logger.error(e.localizedMessage.toString())
                    }
                } else {
                    Logger.error("Player already initiated", "Player")
                }
            }
        }

       /**
        * Reading it before init's posted block has run throws
        * UninitializedPropertyAccessException.
        */
       lateinit var playerInstance: PlayerController ;

        fun getInstance(): PlayerController = playerInstance

        fun isInitialized(): Boolean {
            // Checks the lateinit property through its reference, so calling this never throws.
            return this::playerInstance.isInitialized
        }
    }
}
