/*
 * Connects React Native JavaScript to a shared PlayerController so JS can mix tracks by tag, apply
 * effects, read metadata, and control the notification, pause timer and playback state. JS must
 * call init first. Its callback runs only after the controller reports ready, and every other
 * method reaches the controller through getPlayer. Before init, getPlayer logs an error and
 * returns null, so those calls do nothing. Play-state changes go from observeState through
 * sendPlayStateEvent to the device event emitter as "EventPlayState".
 */
package com.evrara.evrara

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.syvedor.androidplayer.PlayerService
import player.core.PlayerController

class PlayerModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    /**
     * Assigned inside init's completion lambda and read only through getPlayer.
     */
    private var player: PlayerController? = null

    companion object {
        const val TAG = "PlayerModule"

        /**
         * Each constant's value equals its name. The same strings serve as keys in the
         * controller's metadata maps and as the names JS reads from getConstants.
         */
        const val METADATA_ARTIST = "METADATA_ARTIST"
        const val METADATA_ALBUM_ARTIST = "METADATA_ALBUM_ARTIST"
        const val METADATA_ALBUM_TILE = "METADATA_ALBUM_TILE"
        const val METADATA_ARTWORK_URI = "METADATA_ARTWORK_URI"
        const val METADATA_COMPILATION = "METADATA_COMPILATION"
        const val METADATA_COMPOSER = "METADATA_COMPOSER"
        const val METADATA_CONDUCTOR = "METADATA_CONDUCTOR"
        const val METADATA_DESCRIPTION = "METADATA_DESCRIPTION"
        const val METADATA_DISC_NUMBER = "METADATA_DISC_NUMBER"
        const val METADATA_DISPLAY_TITLE = "METADATA_DISPLAY_TITLE"
        const val METADATA_GENRE = "METADATA_GENRE"
        const val METADATA_TITLE = "METADATA_TITLE"
        const val METADATA_SUBTITLE = "METADATA_SUBTITLE"
        const val METADATA_TOTAL_DISC_COUNT = "METADATA_TOTAL_DISC_COUNT"
        const val METADATA_TRACK_NUMBER = "METADATA_TRACK_NUMBER"
        const val METADATA_WRITER = "METADATA_WRITER"
        const val METADATA_STATION = "METADATA_STATION"
    }

    /**
     * Returns the controller, or logs and returns null when init has not assigned it yet. Callers
     * chain with ?., so before init their work is skipped silently.
     */
    private fun getPlayer(): PlayerController?{
        player?.let{
            return it
        } ?: Log.e(TAG, "Player not initiated, call init(callback: Callback) method first!")
        return null
    }

    /**
     * Event sending to js
     */
    private fun sendEvent(reactContext: ReactContext, eventName: String, params: WritableMap) {
        // Emits through RCTDeviceEventEmitter, so JS receives params under eventName.
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, params)
    }
    /**
     * Event listener for js back
     */
    @ReactMethod
    fun addListener(eventName: String) {
        // Only "EventPlayState" registers the state observer, and only if the player already
        // exists. Other event names are ignored.
        when(eventName){
            "EventPlayState" -> {
                setPlayStateListener()
            }
            else -> {}
        }
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // Not implemented
    }

    /**
     * Every key maps to itself. For example, JS sees METADATA_TITLE as "METADATA_TITLE", which
     * matches the keys used in getAudioTracks' output.
     */
    override fun getConstants() = mapOf(
            METADATA_ARTIST to METADATA_ARTIST,
            METADATA_ALBUM_ARTIST to METADATA_ALBUM_ARTIST,
            METADATA_ALBUM_TILE to METADATA_ALBUM_TILE,
            METADATA_ARTWORK_URI to METADATA_ARTWORK_URI,
            METADATA_COMPILATION to METADATA_COMPILATION,
            METADATA_COMPOSER to METADATA_COMPOSER,
            METADATA_CONDUCTOR to METADATA_CONDUCTOR,
            METADATA_DESCRIPTION to METADATA_DESCRIPTION,
            METADATA_DISC_NUMBER to METADATA_DISC_NUMBER,
            METADATA_DISPLAY_TITLE to METADATA_DISPLAY_TITLE,
            METADATA_GENRE to METADATA_GENRE,
            METADATA_TITLE to METADATA_TITLE,
            METADATA_SUBTITLE to METADATA_SUBTITLE,
            METADATA_TOTAL_DISC_COUNT to METADATA_TOTAL_DISC_COUNT,
            METADATA_TRACK_NUMBER to METADATA_TRACK_NUMBER,
            METADATA_WRITER to METADATA_WRITER,
            METADATA_STATION to METADATA_STATION
    )

    /**
     * JS looks this module up under the name "PlayerModule".
     */
    override fun getName(): String {
        return TAG
    }

    /**
     * PlayerController initialization method. Should be called first before calling any player methods.
     */
    @ReactMethod
    fun init(callback: Callback){
        // The order matters. The instance is fetched only in init's completion, then setOnReady
        // defers the notification class and the JS callback until ready. The callback is invoked
        // with no arguments.
        PlayerController.init(reactApplicationContext.applicationContext) {
            player = PlayerController.getInstance()
            player?.setOnReady {
                player?.setNotificationClass(MainActivity::class.java)
                callback.invoke()
            }
        }
    }

    /**
     * Used for music mixing
     * Reverb
     */
    @ReactMethod
    fun setReverbEffect(playerTag: String, fraction: Float) {
        // playerTag is the tag a track was loaded under with setMusic.
        getPlayer()?.setTrackReverb(playerTag, fraction)
    }

    @ReactMethod
    fun setSpeedEffect(playerTag: String, speed: Float) {
        getPlayer()?.setTrackSpeed(playerTag, speed)
    }

    @ReactMethod
    fun setPitchEffect(playerTag: String, fraction: Float) {
        getPlayer()?.setTrackPitch(playerTag, fraction)
    }

    @ReactMethod
    fun removeReverbEffect(playerTag: String) {
        getPlayer()?.removeTrackReverb(playerTag)
    }

    @ReactMethod
    fun removeSpeedEffect(playerTag: String) {
        getPlayer()?.resetTrackSpeed(playerTag)
    }

    @ReactMethod
    fun removePitchEffect(playerTag: String) {
        getPlayer()?.resetTrackPitch(playerTag)
    }

    /**
     *  MetaData gen
     */

    @ReactMethod
    fun getAudioTracks(promise: Promise) {
        // Without a player, an empty map is used, so the promise resolves with an empty object
        // rather than failing.
        val metadata = getPlayer()?.getMetadata() ?: HashMap<String, HashMap<String, String?>>()
        val output = WritableNativeMap()

        for ((key, value) in metadata) {
            // All 17 keys are always written. A key missing from the controller's map is written
            // as null. For example, an entry holding only METADATA_TITLE = "X" yields "X" for the
            // title and null for the other 16 keys.
            val metaData = WritableNativeMap().apply {
                putString(METADATA_ARTIST, value[METADATA_ARTIST])
                putString(METADATA_ALBUM_ARTIST, value[METADATA_ALBUM_ARTIST])
                putString(METADATA_ALBUM_TILE, value[METADATA_ALBUM_TILE])
                putString(METADATA_ARTWORK_URI, value[METADATA_ARTWORK_URI])
                putString(METADATA_COMPILATION, value[METADATA_COMPILATION])
                putString(METADATA_COMPOSER, value[METADATA_COMPOSER])
                putString(METADATA_CONDUCTOR, value[METADATA_CONDUCTOR])
                putString(METADATA_DESCRIPTION, value[METADATA_DESCRIPTION])
                putString(METADATA_DISC_NUMBER, value[METADATA_DISC_NUMBER])
                putString(METADATA_DISPLAY_TITLE, value[METADATA_DISPLAY_TITLE])
                putString(METADATA_GENRE, value[METADATA_GENRE])
                putString(METADATA_TITLE, value[METADATA_TITLE])
                putString(METADATA_SUBTITLE, value[METADATA_SUBTITLE])
                putString(METADATA_TOTAL_DISC_COUNT, value[METADATA_TOTAL_DISC_COUNT])
                putString(METADATA_TRACK_NUMBER, value[METADATA_TRACK_NUMBER])
                putString(METADATA_WRITER, value[METADATA_WRITER])
                putString(METADATA_STATION, value[METADATA_STATION])
            }
            // Each outer key from getMetadata becomes a nested map under the same key in the
            // result.
            output.putMap(key, metaData)
        }
        promise.resolve(output)
    }

    @ReactMethod
    fun setCustomNotificationIcon(player: Boolean) {
        getPlayer()?.let {
            // Always applies the ic_play drawable.
            it.setNotificationIcon(R.drawable.ic_play)
        }
    }

    @ReactMethod
    fun setMediaNotificationVisibility(state: Boolean) {
        // state is passed straight to the controller to show or hide the media notification.
        getPlayer()?.setNotificationVisible(state)
    }

    /**
     * Music sub section
     */
    @ReactMethod
    fun playMix() {
        getPlayer()?.playMix()
    }

    @ReactMethod
    fun pauseMix() {
        getPlayer()?.pauseMix()
    }

    @ReactMethod
    fun stopMix() {
        getPlayer()?.stopMix()
    }

    @ReactMethod
    fun setMusic(fileTag: String, filePath: String) {
        // fileTag becomes the handle that setMusicVolume, the effect methods and removeMusic use
        // to address this track.
        getPlayer()?.loadTrack( fileTag, filePath)
    }

    @ReactMethod
    fun setMusicVolume(fileTag: String, volume: Float) {
        getPlayer()?.setTrackVolume( fileTag, volume)
    }

    @ReactMethod
    fun removeMusic(playerTag: String) {
        getPlayer()?.removeTrack(playerTag)
    }

    @ReactMethod
    fun removeAllMusic() {
        getPlayer()?.removeAllTracks()
    }

    @ReactMethod
    fun skipMix(pos: Int) {
        // pos is passed through unchanged to skip.
        getPlayer()?.skip(pos)
    }

    @ReactMethod
    fun seekMix(pos: Int) {
        // Seeking is done through fastForward with pos unchanged.
        getPlayer()?.fastForward(pos)
    }

    @ReactMethod
    fun rewindMix(pos: Int) {
        // pos is passed through unchanged to rewind.
        getPlayer()?.rewind(pos)
    }

    @ReactMethod
    fun setPlayStateListener() {
        // Only PLAYING and PAUSED become the strings "PLAYING" and "PAUSED". Any other state
        // returns from the lambda before an event is sent.
        getPlayer()?.observeState {
            var playbackState = ""
            when (it) {
                PlayerService.PlaybackState.PLAYING -> {
                    playbackState = "PLAYING"
                }
                PlayerService.PlaybackState.PAUSED -> {
                    playbackState = "PAUSED"
                }
                else -> {
                    // Only playing and paused states are reported to js
                    return@observeState
                }
            }
            sendPlayStateEvent(playbackState)
        }
    }

    @ReactMethod
    fun setPlaybackEndListener(playbackEndEvent: (() -> Unit)) {
        // The given function is handed to onPlaybackEnd as is.
        getPlayer()?.onPlaybackEnd(playbackEndEvent)
    }

    private fun sendPlayStateEvent(newState: String) {
        // The event payload has one key. For example, PLAYING produces {"state": "PLAYING"}.
        val params = Arguments.createMap().apply {
            putString("state", newState)
        }
        sendEvent(reactApplicationContext, "EventPlayState", params)
    }

    @ReactMethod
    fun setPauseTimer(minutes: Int) {
        // minutes is forwarded unchanged to the controller's pause timer.
        getPlayer()?.setPauseTimer(minutes)
    }

    @ReactMethod
    fun cancelPauseTimer() {
        getPlayer()?.cancelPauseTimer()
    }

    @ReactMethod
    fun isPlaying(callback: Callback) {
        // The callback receives whatever requestPlaying reports. Without a player, the callback is
        // never invoked.
        getPlayer()?.requestPlaying { callback.invoke(it) }
    }

    @ReactMethod
    fun isPaused(callback: Callback) {
        // Behaves like isPlaying but reports the value from requestPaused. Without a player, the
        // callback is never invoked.
        getPlayer()?.requestPaused { callback.invoke(it) }
    }

    /**
     * Resolves the promise with the play position of the longest track.
     */
    @ReactMethod
    fun getLongestTrackPlayPosition(promise: Promise) {
        // Holds the last time received so the error log can show it. It stays 0 if nothing
        // arrived.
        var position = 0
        try {
            // Without a player, the safe call yields null and the elvis branch resolves 0.
            // Otherwise the promise resolves with the time passed to the requestPosition lambda.
            getPlayer()?.requestPosition { time ->
                position = time
                promise.resolve(time)
            } ?: promise.resolve(0)
        } catch (e: Exception) {
            // Any exception raised while requesting the position is logged, and the promise
            // resolves 0 so JS still gets a value.
            Log.e(TAG, "Cant convert track position $position to int: ${e.localizedMessage}")
            promise.resolve(0)
        }
    }
}
