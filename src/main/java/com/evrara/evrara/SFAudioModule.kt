/*
 * A React Native bridge that takes audio commands from JavaScript and passes them to the shared
 * AudioPlayer. It also forwards that player's progress and state updates back as events. The
 * player reference is filled in asynchronously by initialize(). Until then, getPlayer() returns
 * null, so commands are logged and dropped. Track loading and skip/rewind are posted to the main
 * looper, while the other commands run on whatever thread the bridge calls them on.
 */
package com.evrara.evrara

import android.os.Handler
import android.os.Looper
import android.util.Log
import app.audioplayer.AudioCallback
import app.audioplayer.AudioPlayer
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import events.EventEmitter
import events.EventEmitterProvider
import app.player.AudioProgress
import app.player.PlayerState
import app.track.TrackMapper

class SFAudioModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext),
    AudioCallback {

    /**
     * Stays null until the init callback in initialize() runs; every command reads it through
     * getPlayer().
     */
    private var player: AudioPlayer? = null
    private var eventEmitter: EventEmitter = EventEmitterProvider.instance.create(reactContext)

    @ReactMethod
    fun addSound(name: String, path: String, loop: Boolean) {
        getPlayer()?.loadAndPlay(name, path, loop)
    }

    @ReactMethod
    fun changeLeadingSound(map: ReadableMap?) {
        if (map == null) return

        val map = map.toHashMap()
        val track = TrackMapper.fromMap(map)
        // The map is converted to a track on the calling thread, but playback is started on the
        // main thread.
        Handler(Looper.getMainLooper()).post {
            getPlayer()?.playAudio(track)
        }
    }

    override fun getName(): String {
        return MODULE_NAME
    }

    override fun initialize() {
        super.initialize()
        // The player is assigned only inside this callback, so commands that arrive before it
        // fires are ignored.
        AudioPlayer.init(reactContext.applicationContext) {
            val coreAudioPlayer = AudioPlayer.getPlayerInstance()
            player = coreAudioPlayer
            // The activity class is applied only once the player's ready callback fires, not right
            // after init.
            coreAudioPlayer.setOnReady {
                player?.setActivityClass(MainActivity::class.java)
            }
            // Registering this module as a listener routes onAudioProgress and
            // onPlayerStateChanged to the JavaScript event emitter.
            coreAudioPlayer.addListener(this)
            // The lambda ends with an explicit Unit so its result type matches what init expects.
            Unit
        }
    }

    @ReactMethod
    fun load(map: ReadableMap?) {
        if (map == null) return

        val map = map.toHashMap()
        val track = TrackMapper.fromMap(map)
        Handler(Looper.getMainLooper()).post {
            getPlayer()?.playAudio(track)
        }
    }

    override fun onAudioProgress(progress: AudioProgress) {
        eventEmitter.sendProgress(progress)
    }

    override fun onPlayerStateChanged(playerState: PlayerState) {
        eventEmitter.sendPlayerState(playerState)
    }

    @ReactMethod
    fun pause() {
        getPlayer()?.pausePlayback()
    }

    @ReactMethod
    fun play() {
        getPlayer()?.startPlayback()
    }

    @ReactMethod
    fun removeAll() {
        getPlayer()?.stopPlayback()
    }

    @ReactMethod
    fun removeSound(name: String) {
        getPlayer()?.removeSound(name)
    }

    @ReactMethod
    fun rewind() {
        Handler(Looper.getMainLooper()).post {
            // Steps back by a fixed 15.0 with an empty sound name, the same arguments the
            // broadcast receiver uses.
            getPlayer()?.rewind(15.0, "")
        }
    }

    @ReactMethod
    fun seek(pos: Double, sound: String) {
        getPlayer()?.setPosition(pos, sound)
    }

    @ReactMethod
    fun setPitch(pitch: Float, sound: String) {
        getPlayer()?.setPitch(pitch, sound)
    }

    @ReactMethod
    fun setReverb(reverb: Float, sound: String) {
        // The incoming value is scaled down by 100, so 50 from JavaScript reaches the player as
        // 0.5.
        getPlayer()?.setReverb(reverb/100, sound)
    }

    @ReactMethod
    fun setSpeed(speed: Float, sound: String) {
        getPlayer()?.setSpeed(speed, sound)
    }

    @ReactMethod
    fun setVolume(volume: Float, sound: String) {
        getPlayer()?.setVolume(volume, sound)
    }

    @ReactMethod
    fun skip() {
        Handler(Looper.getMainLooper()).post {
            getPlayer()?.fastForward(15.0, "")
        }
    }

    @ReactMethod
    fun timer(time: Int) {
        getPlayer()?.schedulePause(time)
    }

    private fun getPlayer(): AudioPlayer? {
        // Returns null and logs an error when uninitialized, which makes every command a silent
        // no-op at that point.
        return player ?: run {
            Log.e(TAG, "Audio Player not initiated, call init(callback: Callback) method first!")
            null
        }
    }

    companion object {
        const val MODULE_NAME = "SFAudio"
        const val TAG = "AudioModule"
    }
}
