/*
 * Runs a bound Android service that holds several ExoPlayer instances, keyed by a string tag, so
 * that many audio files can play together as one mix. Clients bind through PlayerBinder and call
 * loadFile once for each tag. They then drive every player at once (resume, pause, stop, seek) or
 * one tag at a time (volume, speed, pitch, reverb). Reverb effects sit in a second map under the
 * same tags and are released along with their players. Timer tasks post back to the main looper
 * for a delayed pause of every player and for delayed state and end callbacks, and each pending
 * task is kept in a field so that a newer request can cancel it.
 */
package com.syvedor.androidplayer

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import java.util.Timer
import java.util.TimerTask
import app.audioplayer.ReverbEffect
import player.core.Logger
import player.core.PlaybackController
import player.core.toAudioEffect

class PlayerService : Service() {
    /**
     * Players keyed by the tag given to loadFile; the same tag is used in reverbs. It is assigned
     * in onCreate, so no method may touch it before the service is created.
     */
    private lateinit var players: HashMap<String, ExoPlayer>
    private lateinit var receiver: BroadCastPlayback
    private val binder = PlayerBinder()

    /**
     * At most one reverb effect per player tag, created lazily by setReverbLevel and kept after
     * removeReverb so that it can be enabled again.
     */
    private val reverbs = mutableMapOf<String, ReverbEffect>()
    /**
     * Each pending task is held so that scheduling a new one, or cancelPauseTimer, can cancel it
     * before it fires.
     */
    private var pauseTimer: TimerTask? = null
    private var endPlayTask: TimerTask? = null
    private var playStateTask: TimerTask? = null

    private fun attachPlayerListener(player: ExoPlayer, playerTag: String) {
        player.addListener(object : Player.Listener {})
    }

    private fun registerPlaybackReceiver() {
        val intentFilter = IntentFilter().apply {
            addAction("MEDIA_ACTION_PLAY")
            addAction("MEDIA_ACTION_PAUSE")
            addAction("MEDIA_ACTION_FORWARD")
            addAction("MEDIA_ACTION_REWIND")
        }
        registerReceiver(receiver, intentFilter)
    }

    /**
     * Unlike a plain map lookup, a missing tag is logged along with the list of current players,
     * and null is returned so callers can skip the work.
     */
    private fun findPlayer(playerTag: String): ExoPlayer? {
        val player = players[playerTag]
        return if (player != null) {
            player
        } else {
            Logger.error(TAG, "Player with tag $playerTag not found")
            logActivePlayers()
            null
        }
    }

    private fun initController(context: Context) {
        PlaybackController.initialize(context)
        PlaybackController.getInstance()?.showNotification(false)
    }

    /**
     * The effect is bound to the player's audio session, so it only affects that player's output;
     * the fixed tuning constants apply to every effect, and only the strength varies per call.
     */
    private fun createReverb(audioSessionId: Int, reverbStrength: Float): ReverbEffect {
        return ReverbEffect(1, audioSessionId, reverbStrength).apply {
            setDecayHFRatio(ReverbEffect.DECAY_HF_RATIO)
            setReflectionsLevel(ReverbEffect.REFLECTION_LEVEL)
            setReflectionsDelay(ReverbEffect.REFLECTION_DELAY)
            setDecayTime(ReverbEffect.DECAY_TIME)
            setDensity(ReverbEffect.DENSITY)
            setDiffusion(ReverbEffect.DIFFUSION)
            setReverbLevel(ReverbEffect.REVERB_LEVEL)
            setReverbDelay(ReverbEffect.REVERB_DELAY)
            setRoomLevel(ReverbEffect.ROOM_LEVEL)
            setRoomHFLevel(ReverbEffect.ROOM_HF_LEVEL)
        }
    }

    /**
     * Preparing again makes players usable after stopAll, which leaves them stopped. Repeat-all is
     * set here, so any player started through resumeAll loops its item.
     */
    private fun startPlayer(player: ExoPlayer) {
        player.repeatMode = Player.REPEAT_MODE_ALL
        player.prepare()
        player.play()
    }

    private fun logActivePlayers() {
        if (players.size == 0) Logger.debug(TAG, "There is no active players")
        else {
            Logger.debug(TAG, "There are ${players.size} active players")
            for (i in players) {
                Logger.debug(TAG, "Player tag ${i.key}, media player instance - ${i.value}")
            }
        }
    }

    /**
     * The player must not be used after release, so callers also drop it from players.
     */
    private fun releasePlayer(player: ExoPlayer) {
        player.pause()
        player.stop()
        player.release()
    }

    /**
     * The effect is disabled before it is released, then removed so a later setReverbLevel creates
     * a new one instead of reusing a released one.
     */
    private fun releaseReverb(reverbTag: String) {
        reverbs[reverbTag]?.setEnabled(false)
        reverbs[reverbTag]?.release()
        reverbs.remove(reverbTag)
    }

    /**
     * Positive seconds move forward and negative seconds move back; for example, a position of
     * 5000 ms with seconds = -3 seeks to 2000 ms.
     */
    private fun seekBySeconds(seconds: Int, player: ExoPlayer) {
        val newPosition = player.currentPosition + seconds * 1000
        player.seekTo(newPosition)
    }

    /**
     * Delays delivery by one second and cancels any earlier pending state task. If a player
     * changes state twice within that second, only the later state reaches the callback.
     */
    private fun scheduleStateCallback(
        callback: (PlaybackState) -> Unit,
        state: PlaybackState
    ) {
        playStateTask?.cancel()
        val timer = Timer("playStateTask", false)
        val timerTask = object : TimerTask() {
            override fun run() {
                // TimerTask runs on the timer's own thread, so the callback is posted to the main
                // looper and runs on the main thread.
                val handler = Handler(Looper.getMainLooper())
                handler.post(object : Runnable {
                    override fun run() {
                        callback(state)
                    }
                })
            }
        }
        timer.schedule(timerTask, 1000)
        playStateTask = timerTask
    }

    /**
     * Nothing is scheduled while any player is still playing, so the callback fires only after the
     * last running player ends. It then runs one second later on the main thread.
     */
    private fun scheduleEndCallback(callback: () -> Unit) {
        if (!isAnyPlaying()) {
            endPlayTask?.cancel()
            val timer = Timer("EndPlayTask", false)
            val timerTask = object : TimerTask() {
                override fun run() {
                    val handler = Handler(Looper.getMainLooper())
                    handler.post(object : Runnable {
                        override fun run() {
                            callback()
                        }
                    })
                }
            }
            timer.schedule(timerTask, 1000)
            endPlayTask = timerTask
        }
    }

    fun setNotificationVisible(visible: Boolean) {
        // When shown, the notification gets the real playing state rather than a fixed true.
        if (visible) PlaybackController.getInstance()
            ?.showNotification(isAnyPlaying())
        else PlaybackController.getInstance()?.hideNotification()
    }

    /**
     * Calling again with an existing name reuses that player and swaps its media item instead of
     * creating a second player.
     */
    fun loadFile(name: String, pathToFile: String) {
        try {

            applicationContext?.let { applicationContext ->

                val audioPlayer = players[name] ?: ExoPlayer.Builder(applicationContext)
                    .build()
                    .apply { setWakeMode(C.WAKE_MODE_LOCAL) }
                    .also { player ->
                        players[name] = player
                        attachPlayerListener(player, name)
                    }

                val mediaItem = MediaItem.fromUri(Uri.parse(pathToFile))
                audioPlayer.setMediaItem(mediaItem)
                audioPlayer.prepare()

                // The file is prepared but left paused until resumeAll starts it.
                audioPlayer.playWhenReady = false
            }
        } catch (e: Exception) {
            // Failures are logged and swallowed, so callers get no signal; the name may already be
            // registered if the failure came after the player was built.
            Logger.error(TAG, "Can't set new player for file <$pathToFile>: ${e.localizedMessage}")
            e.printStackTrace()
        }
    }


    fun setVolume(name: String, volume: Float) {
        // Both ends are inclusive, and an unknown name is ignored silently, without the log that
        // findPlayer would write.
        when (volume) {
            in 0f..1f -> {
                players[name]?.volume = volume
            }
            else -> {
                Logger.error(
                    TAG,
                    "Wrong volume value - should be in 0..1 range"
                )
            }
        }
    }


    fun setActivityClass(clazz: Class<*>?) {
        PlaybackController.getInstance()?.setActivityClass(clazz)
    }


    fun schedulePause(minutes: Int) {
        // Only the most recent pause request stays pending.
        pauseTimer?.cancel()
        // Converting to Long first keeps large minute counts from overflowing Int; for example, 15
        // minutes gives 900000 ms.
        val milliseconds = minutes.toLong() * 60 * 1000
        val timer = Timer("PauseMixAfterDelayTask", false)
        val timerTask = object : TimerTask() {
            override fun run() {
                val handler = Handler(Looper.getMainLooper())
                handler.post(object : Runnable {
                    override fun run() {
                        Logger.debug(TAG, "Pausing player...")
                        pauseAll()
                    }
                })
            }
        }
        timer.schedule(timerTask, milliseconds)
        pauseTimer = timerTask
        Logger.debug(TAG, "Scheduled stop timer will value - $minutes minutes")
    }


    fun setPitch(playerTag: String, pitch: Float) {
        // Zero and negative values are rejected; the current speed is carried into the new
        // parameters, so only pitch changes.
        if (pitch <= 0f) {
            Logger.error(TAG, "Pitch value must be positive")
            return
        }
        findPlayer(playerTag)?.let {
            it.setPlaybackParameters(
                PlaybackParameters(
                    it.playbackParameters.speed,
                    pitch
                )
            )
        }
    }


    /**
     * Only players already loaded get this listener, so files loaded afterwards report no end
     * event.
     */
    fun setPlaybackEndListener(playbackEndEvent: () -> Unit) {
        for (player in players) {
            player.value.addListener(object : Player.Listener {
                override fun onPlayerStateChanged(
                    playWhenReady: Boolean,
                    playbackState: Int
                ) {
                    if (playbackState == Player.STATE_ENDED)
                        Logger.debug(TAG, "Player state ${player.value.playbackState}")
                    when (playbackState) {

                        Player.STATE_ENDED -> {
                            scheduleEndCallback(playbackEndEvent)
                        }
                    }
                }
            })
        }
    }


    /**
     * The effect is created only once per loaded player, with the strength given on that first
     * call. Later calls with a different value in range re-enable the stored effect and reattach
     * it, but do not change its strength.
     */
    fun setReverbLevel(playerTag: String, reverbValue: Float) {
        findPlayer(playerTag)?.let {
            when (reverbValue) {
                in 0f..1f -> {
                    // A stored effect is reused for this tag; otherwise one is created for the
                    // player's audio session and stored.
                    val reverbEffect =
                        reverbs[playerTag] ?: createReverb(it.audioSessionId, reverbValue).also {
                            reverbs[playerTag] = it
                        }
                    reverbEffect.setEnabled(true)
                    // The player's auxiliary effect is pointed at the converted effect;
                    // removeReverb clears it again.
                    it.setAuxEffectInfo(reverbEffect.toAudioEffect())
                }
                else -> {
                    Logger.error(TAG, "Reverb level value must be in 0.0..1.0 range")
                }
            }
        }
    }


    /**
     * The current pitch is carried over, so only speed changes.
     */
    fun setSpeed(playerTag: String, speed: Float) {
        if (speed <= 0f) {
            Logger.error(TAG, "Speed value must be positive")
            return
        }
        findPlayer(playerTag)?.let {
            it.setPlaybackParameters(
                PlaybackParameters(
                    speed,
                    it.playbackParameters.pitch
                )
            )
        }
    }


    /**
     * Only players present at call time get the listener. The condition is ready with
     * play-when-ready for PLAYING, or any state without play-when-ready for PAUSED; buffering
     * while meant to play reports nothing.
     */
    fun setStateCallback(stateCallback: (PlaybackState) -> Unit) {
        for (player in players) {
            player.value.addListener(object : Player.Listener {
                override fun onPlayerStateChanged(
                    playWhenReady: Boolean,
                    playbackState: Int
                ) {
                    when {
                        playWhenReady && playbackState == Player.STATE_READY -> {
                            scheduleStateCallback(stateCallback, PlaybackState.PLAYING)
                        }
                        !playWhenReady -> {
                            scheduleStateCallback(stateCallback, PlaybackState.PAUSED)
                        }
                    }
                }
            })
        }
    }


    /**
     * Behaves the same as fastForwardAll.
     */
    fun seekAll(seconds: Int) {
        for (entry in players) {
            seekBySeconds(seconds, entry.value)
        }
    }


    fun stopAll() {
        for (player in players.values) {
            // The seek to zero is made after stop so that the next resumeAll, which prepares
            // again, begins from the start.
            player.stop()
            player.seekTo(0)
        }
        PlaybackController.getInstance()?.refreshNotification(false)
    }


    /**
     * The task is cancelled but its reference stays, and a second cancel does nothing.
     */
    fun cancelPauseTimer() {
        pauseTimer?.let {
            it.cancel()
            Logger.debug(TAG, "Stop timer canceled")
        }
    }


    fun getMetadata(): HashMap<String, HashMap<String, String>> {
        val metadata = HashMap<String, HashMap<String, String>>()
        // A null metadata field becomes the text "null" through Kotlin's nullable toString, so
        // every key is always present.
        for (player in players) {
            val attributes = HashMap<String, String>()
            attributes["METADATA_ARTIST"] = player.value.mediaMetadata.artist.toString()
            attributes["METADATA_ALBUM_ARTIST"] = player.value.mediaMetadata.albumArtist.toString()
            attributes["METADATA_ALBUM_TILE"] = player.value.mediaMetadata.albumTitle.toString()
            attributes["METADATA_ARTWORK_URI"] = player.value.mediaMetadata.artworkUri.toString()
            attributes["METADATA_COMPILATION"] = player.value.mediaMetadata.compilation.toString()
            attributes["METADATA_COMPOSER"] = player.value.mediaMetadata.composer.toString()
            attributes["METADATA_CONDUCTOR"] = player.value.mediaMetadata.conductor.toString()
            attributes["METADATA_DESCRIPTION"] = player.value.mediaMetadata.description.toString()
            attributes["METADATA_DISC_NUMBER"] = player.value.mediaMetadata.discNumber.toString()
            attributes["METADATA_DISPLAY_TITLE"] = player.value.mediaMetadata.displayTitle.toString()
            attributes["METADATA_GENRE"] = player.value.mediaMetadata.genre.toString()
            attributes["METADATA_TITLE"] = player.value.mediaMetadata.title.toString()
            attributes["METADATA_SUBTITLE"] = player.value.mediaMetadata.subtitle.toString()
            attributes["METADATA_TOTAL_DISC_COUNT"] = player.value.mediaMetadata.totalDiscCount.toString()
            attributes["METADATA_TRACK_NUMBER"] = player.value.mediaMetadata.trackNumber.toString()
            attributes["METADATA_WRITER"] = player.value.mediaMetadata.writer.toString()
            attributes["METADATA_STATION"] = player.value.mediaMetadata.station.toString()
            metadata[player.key] = attributes
        }
        return metadata
    }


    /**
     * Returns the position of the longest player that is playing or not set to play. Ties go to
     * whichever comes later in the map. For example, paused players of 60000 and 120000 ms give
     * the 120000 ms player's position. The result is 0 when there are no players, or when every
     * duration is C.TIME_UNSET, which is negative.
     */
    fun getCurrentPosition(): Long {
        var currentPosition: Long = 0
        var maxDuration: Long = 0
        for (player in players.values) {
            if (player.duration >= maxDuration
                && ((player.isPlaying || !player.playWhenReady))
            ) {
                maxDuration = player.duration
                currentPosition = player.currentPosition
            }
        }
        return currentPosition
    }


    /**
     * An empty map counts as not idle; otherwise the result is true only when no player is set to
     * play, whether or not it is buffering.
     */
    fun allPlayersIdle(): Boolean {
        if (players.values.isEmpty())
            return false
        var idleCount = 0
        for (player in players.values) {
            if (!player.playWhenReady)
                idleCount++
        }
        return players.size == idleCount
    }


    /**
     * An empty map returns false; for example, three players with two paused give 3 != 2, which is
     * true.
     */
    fun isAnyPlaying(): Boolean {
        if (players.values.isEmpty()) {
            return false
        }
        val size = players.size
        var pausedCount = 0
        for (value in players.values) {
            if (!value.isPlaying) {
                pausedCount++
            }
        }
        return size != pausedCount
    }


    /**
     * An exception from any player stops the loop, so later players stay unpaused and the
     * notification is not refreshed.
     */
    fun pauseAll() {
        try {
            for (player in players.values) {
                player.pause()
            }
            PlaybackController.getInstance()?.refreshNotification(false)
        } catch (e: Exception) {
            e.localizedMessage?.let { Logger.error(it) }
        }
    }


    fun resumeAll() {
        PlaybackController.getInstance()?.refreshNotification(true)
        for (player in players.values) {
            startPlayer(player)
        }
    }


    /**
     * Players are cleared only after the loop, because removing entries while iterating over the
     * map would fail.
     */
    fun releaseAll() {
        for (player in players) {
            releaseReverb(player.key)
            releasePlayer(player.value)
        }
        // The clear also drops reverbs whose tag no longer has a player.
        reverbs.clear()
        players.clear()
    }


    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        // The map and receiver are set before anything can reach them through the binder or a
        // broadcast.
        players = hashMapOf()
        receiver = BroadCastPlayback()
        registerPlaybackReceiver()
        initController(this@PlayerService)
    }

    override fun onDestroy() {
        // Players and effects are released before the receiver goes away, so no broadcast can
        // reach a released player.
        releaseAll()
        unregisterReceiver(receiver)
        PlaybackController.getInstance()?.hideNotification()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The system recreates the service after killing it, passing a null intent; the players
        // and loaded files are not restored.
        return START_STICKY
    }


    /**
     * The tag is removed even when findPlayer finds no player, which only logs.
     */
    fun removePlayer(name: String) {
        findPlayer(name)?.let {
            releaseReverb(name)
            releasePlayer(it)
        }
        players.remove(name)
    }


    fun resetPitch(playerTag: String) {
        findPlayer(playerTag)?.let {
            it.setPlaybackParameters(
                PlaybackParameters(
                    it.playbackParameters.speed,
                    1f
                )
            )
        }
    }


    /**
     * The effect is disabled and detached but stays stored, so a later setReverbLevel re-enables
     * the same effect at its first strength.
     */
    fun removeReverb(playerTag: String) {
        findPlayer(playerTag)?.let {
            reverbs[playerTag]?.setEnabled(false)
            it.clearAuxEffectInfo()
        }
    }


    fun resetSpeed(playerTag: String) {
        findPlayer(playerTag)?.let {
            it.setPlaybackParameters(
                PlaybackParameters(
                    1f,
                    it.playbackParameters.pitch
                )
            )
        }
    }


    /**
     * The value is negated, so callers pass a positive number of seconds to move back.
     */
    fun rewindAll(seconds: Int) {
        for (entry in players) {
            seekBySeconds(-seconds, entry.value)
        }
    }


    fun fastForwardAll(seconds: Int) {
        for (entry in players) {
            seekBySeconds(seconds, entry.value)
        }
    }


    fun setNotificationIcon(iconId: Int) {
        PlaybackController.getInstance()?.setNotificationIcon(iconId)
    }


    /**
     * Bound clients in the same process get a direct reference to the service and call its methods
     * on it.
     */
    inner class PlayerBinder : Binder() {
        fun getService(): PlayerService = this@PlayerService
    }

    enum class PlaybackState {
        PLAYING,
        PAUSED
    }

    companion object {
        private const val TAG = "PlayerService"
    }
}
