/*
 * Gives the app one sound player that binds AudioPlayerService and forwards each call to it. init
 * posts to the main looper, creates the single instance and binds the service. Once the service
 * connects, every stored listener is added to it and the onReady action runs. Each forwarding
 * method posts its work to the main looper and runs it only if the service is connected when the
 * post runs, so calls made before that are dropped rather than queued.
 */
package app.audioplayer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import app.track.Track
import com.evrara.evrara.audioplayer.player.AudioPlayerService
import player.core.Logger

/**
 * Binds AudioPlayerService and hands the sound player's calls to it on the main looper; while the
 * service is not connected, calls do nothing.
 */
class AudioPlayer {
    private var service: AudioPlayerService? = null
    private var onReady: (() -> Unit)? = null
    /**
     * Kept across connections, so each new connection adds all of them to the service again.
     */
    private val listeners = arrayListOf<AudioCallback>()

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            service = (binder as AudioPlayerService.LocalBinder).getService()
            listeners.forEach { service?.addCallback(it) }
            // Runs after the listeners are added, so events from work started in onReady can reach
            // them.
            onReady?.invoke()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // The listeners stay in the list and are added again on the next connection.
            service = null
        }
    }

    private fun onService(action: (AudioPlayerService) -> Unit) {
        Handler(Looper.getMainLooper()).post { service?.let(action) }
    }

    fun setOnReady(onReady: () -> Unit) {
        this.onReady = onReady
    }

    fun setActivityClass(activityClass: Class<*>?) = onService { it.setActivityClass(activityClass) }

    fun addListener(callback: AudioCallback) {
        listeners.add(callback)
        // With no service connected, the listener is only stored and is added when the service
        // connects.
        service?.addCallback(callback)
    }

    /** Each sound plays under its name from its local path, else its url; the leading one becomes current. */
    fun playAudio(track: Track) = onService {
        for (sound in track.sounds) {
            // A null or empty local path falls back to the url, and a null url becomes an empty
            // string.
            val source = sound.localPath?.takeIf { path -> path.isNotEmpty() } ?: sound.url.orEmpty()
            it.play(sound.name, source, sound.isLeading, track.startPlaybackImmediately)
            it.setVolume(sound.name, sound.volume)
        }
    }

    fun loadAndPlay(name: String, path: String, loop: Boolean) = onService {
        it.play(name, path, false, true)
        it.setLooping(name, loop)
    }

    fun startPlayback() = onService { it.playAllAsync() }

    fun pausePlayback() = onService { it.pauseAllPlayers() }

    fun stopPlayback() = onService { it.releaseAll() }

    fun removeSound(name: String) = onService { it.removePlayer(name) }

    /**
     * toInt truncates toward zero, so 2.9 seconds seeks 2 seconds.
     */
    fun fastForward(seconds: Double, sound: String) = onService { it.seekForward(seconds.toInt()) }

    fun rewind(seconds: Double, sound: String) = onService { it.seekBackward(seconds.toInt()) }

    fun setPosition(fraction: Double, sound: String) = onService { it.seekToFraction(fraction) }

    fun setReverb(level: Float, sound: String) = onService { it.setReverbLevel(sound, level) }

    fun setSpeed(speed: Float, sound: String) = onService { it.setPlaybackSpeed(sound, speed) }

    fun setPitch(pitch: Float, sound: String) = onService { it.setPitch(sound, pitch) }

    fun setVolume(volume: Float, sound: String) = onService { it.setVolume(sound, volume) }

    fun schedulePause(minutes: Int) = onService { it.schedulePause(minutes) }

    companion object {
        private var instance: AudioPlayer? = null

        /** Runs on the main looper; only the first call creates the player and binds the service. */
        fun init(context: Context, onInitiated: () -> Unit) {
            Handler(Looper.getMainLooper()).post {
                if (instance != null) {
                    Logger.error("AudioPlayer", "Player already initiated")
                    return@post
                }
                val player = AudioPlayer()
                instance = player
                context.applicationContext.bindService(
                    Intent(context, AudioPlayerService::class.java), player.connection, Context.BIND_AUTO_CREATE
                )
                // Runs right after binding is requested, before the service connects; work that
                // needs the service belongs in setOnReady.
                onInitiated()
            }
        }

        /**
         * Throws until the block that init posted has run, even when init has already been called.
         */
        fun getPlayerInstance(): AudioPlayer = instance ?: throw IllegalStateException("AudioPlayer not initiated")

        fun isInitialized() = instance != null
    }
}
