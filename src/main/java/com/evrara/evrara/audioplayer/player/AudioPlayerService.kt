/*
 * Hosts several ExoPlayer instances in a bound Android service, keyed by a string tag, with one
 * tag marked current for seeking, progress reports, reverb and state tracking. Clients get the
 * service through LocalBinder, register AudioCallback listeners, then create players with play or
 * loadSource and drive them through the tag-based setters. Events from the current player's
 * listener go through updateState, which saves the previous state, starts or stops the 250 ms
 * progress timer and passes the new state to every callback. Reverb effects sit in a second map
 * under the same tags and are released along with their players.
 */
package com.evrara.evrara.audioplayer.player

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import app.audioplayer.AudioCallback
import app.audioplayer.AudioPlayerNotificationManager
import app.audioplayer.ReverbEffect
import app.player.AudioProgress
import app.player.PlayerError
import app.player.PlayerState
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.upstream.DefaultAllocator
import java.util.Timer
import java.util.TimerTask
import player.core.Logger as AudioLogger
import player.core.toAudioEffect

class AudioPlayerService : Service() {

    /**
     * Created in onCreate; touching this lateinit map before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var players: HashMap<String, ExoPlayer>
    private lateinit var receiver: AudioBroadCastPlayback
    /**
     * Null means no progress timer is running, and startProgressTimer relies on that to avoid
     * starting a second one.
     */
    private var progressTimer: Timer? = null
    /**
     * Holds only the most recently scheduled pause, so a new schedulePause call can cancel the one
     * before it.
     */
    private var pauseTask: TimerTask? = null

    /**
     * Tag that seeking, progress reporting, reverb and the state listener act on; set only by play
     * on first creation with setCurrent, and cleared by removePlayer.
     */
    private var currentPlayerTag: String? = null
    private val binder = LocalBinder()
    /**
     * State changes reach these callbacks on the thread that called updateState; progress reports
     * are posted to the main looper.
     */
    val callbacks: ArrayList<AudioCallback> = arrayListOf()
    private val reverbs: MutableMap<String, ReverbEffect> = mutableMapOf()

    /**
     * Overwritten by updateState with the outgoing playbackState before each new state is stored.
     */
    private var previousState: PlayerState = PlayerState.IdleState()
    private var playbackState: PlayerState = PlayerState.IdleState()

    /**
     * The added listener overrides none of the Player.Listener methods, so it reacts to no events;
     * state reporting comes only from attachPlayerListener.
     */
    private fun attachListener(player: ExoPlayer, name: String) {
        player.addListener(object : Player.Listener {})
    }

    /**
     * Listens for these four custom action strings; onDestroy unregisters the receiver.
     */
    private fun registerMediaReceiver() {
        val intentFilter = IntentFilter().apply {
            addAction("MEDIA_ACTION_PLAY")
            addAction("MEDIA_ACTION_PAUSE")
            addAction("MEDIA_ACTION_FORWARD")
            addAction("MEDIA_ACTION_REWIND")
        }
        registerReceiver(receiver, intentFilter)
    }

    /**
     * The old state must be captured before playbackState is replaced, and notifyStateChanged must
     * run after it, because it reads the new value to decide on the progress timer.
     */
    fun updateState(value: PlayerState){
        previousState = playbackState

        playbackState = value
        notifyStateChanged()
    }

    /**
     * Posts to the main looper so players are created and used on the main thread; ExoPlayer
     * expects to be accessed from the thread whose looper it was built on.
     */
    fun loadSource(name: String, pathToFile: String) {
        Handler(Looper.getMainLooper()).post {
            applySource(pathToFile, name)
        }
    }

    /**
     * Reuses the player for this tag or builds a looping one, swaps in the new media item,
     * prepares it and leaves it paused. It never changes currentPlayerTag, so players created here
     * get no state listener.
     */
    private fun applySource(pathToFile: String, name: String) {
        try {
            applicationContext?.let { context ->
                var player = players[name]
                if (player == null) {
                    player = ExoPlayer.Builder(context).build()
                    player.repeatMode = Player.REPEAT_MODE_ONE
                    players[name] = player

                    attachListener(player, name)
                }

                val mediaSource = MediaItem.fromUri(Uri.parse(pathToFile))
                player.setMediaItem(mediaSource)
                player.prepare()
                player.playWhenReady = false
            }
        } catch (e: Exception) {
            AudioLogger.error(
                "AudioPlayerService",
                "Can't set new player for file <${pathToFile}>: ${e.localizedMessage}"
            )
            e.printStackTrace()
        }
    }

    fun setVolume(name: String, volume: Float) {
        // Out-of-range values are logged and ignored; an unknown tag is skipped without logging,
        // because players is read directly here rather than through getPlayer.
        if (volume !in 0f..1f) {
            AudioLogger.error("AudioPlayerService", "Wrong volume value - should be in 0..1 range")
            return
        }

        val player = players[name]
        player?.volume = volume
    }

    fun setActivityClass(activityClass: Class<*>?) {
        val manager = AudioPlayerNotificationManager.getInstance() ?: return
        manager.setActivityClass(activityClass)
    }

    /**
     * The timer fires once on its own thread and posts PauseRunnable to the main looper, so
     * pauseAllPlayers runs on the main thread. Each call creates a new Timer, and only the
     * previous task is cancelled.
     */
    fun schedulePause(minutes: Int) {
        // Cancel already existed task
        pauseTask?.cancel()

        // For example, 15 minutes gives 15 * 60 * 1000 = 900000 ms; the Long conversion comes
        // first so large values do not overflow Int.
        val timeout = minutes.toLong() * 60 * 1000
        val timer = Timer("PauseMixAfterDelayTask", false)
        val task = object : TimerTask() {
            override fun run() {
                Handler(Looper.getMainLooper()).post(PauseRunnable(this@AudioPlayerService))
            }
        }
        timer.schedule(task, timeout)
        pauseTask = task
        AudioLogger.debug(
            "AudioPlayerService",
            "Scheduled stop timer will value - $minutes minutes"
        )
    }

    fun addCallback(callback: AudioCallback) {
        callbacks.add(callback)
    }

    /**
     * Returns the in-process LocalBinder, which hands the caller a direct reference to this
     * service.
     */
    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    /**
     * The map has to exist before anything else runs, and the receiver is built before it is
     * registered.
     */
    override fun onCreate() {
        super.onCreate()
        players = HashMap()

        receiver = AudioBroadCastPlayback()
        registerMediaReceiver()

        initNotification(this)
    }

    /**
     * Players and reverbs are released before the receiver is unregistered and the notification
     * hidden.
     */
    override fun onDestroy() {
        releaseAll()
        unregisterReceiver(receiver)

        AudioPlayerNotificationManager.getInstance()?.hideNotification()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY lets the system recreate the service after it is killed; this method
        // ignores the intent, which may be null on such a restart.
        return START_STICKY
    }

    fun releaseAll() {
        stopProgressTimer()

        AudioPlayerNotificationManager.getInstance()?.hideNotification()

        // Entries are released while iterating. The players map is cleared only after the loop,
        // since removing during forEach would throw ConcurrentModificationException.
        players.forEach {
            val name = it.key
            val player = it.value

            // Each reverb is released before its player, while its audio session still exists.
            releaseReverb(name)
            stopAndRelease(player)
        }

        reverbs.clear()
        players.clear()
    }

    /**
     * Releases the player and its reverb. If the tag is current, it then stops progress, pauses
     * through pausePlayer (the entry is still in the map, so the lookup succeeds), clears the
     * current tag and shows the notification. The map entry is removed last.
     */
    fun removePlayer(name: String) {
        val player = getPlayer(name)
        player?.let {
            releaseReverb(name)
            stopAndRelease(player)
        }

        if (currentPlayerTag != null && currentPlayerTag == name) {
            stopProgressTimer()
            pausePlayer(name)

            currentPlayerTag = null

            AudioPlayerNotificationManager.getInstance()?.showNotification(true)
        }

        players.remove(name)
    }

    /**
     * Disables the tag's reverb without releasing it, so a later setReverbLevel can enable it
     * again.
     */
    fun pausePlayer(playerTag: String) {
        getPlayer(playerTag)?.apply {
            val reverb = reverbs[playerTag]
            if (reverb != null) {
                reverb.enabled = false
            }

            pause()
        }
    }

    private fun seekPlayerBy(seconds: Int, player: ExoPlayer) {
        // The seconds are multiplied as Int and then added to the Long position; for example, 10
        // moves 10000 ms ahead and -10 moves 10000 ms back.
        val positionMillis = player.currentPosition + seconds * 1000
        player.seekTo(positionMillis)
    }

    fun seekForward(seconds: Int) {
        val player = getCurrentPlayer()
        player?.let { seekPlayerBy(seconds, player) }
    }

    fun seekBackward(seconds: Int) {
        val player = getCurrentPlayer()
        player?.let { seekPlayerBy(-seconds, player) }
    }

    /**
     * Turns the target fraction into a relative offset from the current position, truncated to
     * whole seconds. With a 200000 ms duration, fraction 0.5 and position 30400 ms, the offset is
     * 69600 ms, becomes 69 s, and lands at 99400 ms.
     */
    fun seekToFraction(fraction: Double) {
        val player = getCurrentPlayer()
        player?.let {
            val durationMs = it.duration
            val positionMs = durationMs * fraction - player.currentPosition
            val seconds = (positionMs / 1000).toInt()
            seekPlayerBy(seconds, player)
        }
    }

    private fun getCurrentPlayer(): ExoPlayer? {
        return currentPlayerTag?.let { getPlayer(it) }
    }

    /**
     * When the tag is missing, logs an error and dumps every registered tag before returning null.
     */
    private fun getPlayer(tag: String): ExoPlayer? {
        val player = players[tag]
        return if (player != null) {
            player
        } else {
            AudioLogger.error("AudioPlayerService", "Player with tag $tag not found")
            logPlayers()
            null
        }
    }

    private fun logPlayers() {
        if (players.size == 0) {
            AudioLogger.debug("AudioPlayerService", "There is no active players")
        } else {
            AudioLogger.debug("AudioPlayerService", "There are ${players.size} active players")
            val mappedPlayers = players.map { player ->
                "Player tag ${player.key}, media player instance - ${player.value}"
            }
            mappedPlayers.forEach { playerInfo ->
                AudioLogger.debug("AudioPlayerService", playerInfo)
            }
        }
    }

    private fun stopAndRelease(player: ExoPlayer) {
        player.apply {
            release()
            stop()
        }
    }

    /**
     * Works only on the current player and only for levels from 0 to 1. A level of 0 pauses the
     * whole player rather than just muting reverb; other levels enable the reverb, creating it on
     * first use, and attach it as the player's auxiliary effect.
     */
    fun setReverbLevel(playerTag: String, level: Float) {
        if (level !in 0f..1f) {
            AudioLogger.error("AudioPlayerService", "Reverb level value must be in 0.0..1.0 range")
            return
        }

        val playingPlayerTag = currentPlayerTag
        if (playingPlayerTag == null || playingPlayerTag != playerTag) {
            return
        }

        if (level == 0f) {
            pausePlayer(playerTag)
            return
        }

        val player = getPlayer(playerTag)
        if (player != null) {
            var reverb = reverbs[playerTag]
            // One reverb is created per tag until it is released. Later calls only re-enable it and
            // change its level.
            if (reverb == null) {
                // The reverb is tied to this player's audio session, so it must be released
                // whenever the player is.
                reverb = createReverb(player.audioSessionId, level)
                reverbs[playerTag] = reverb
            }

            reverb.enabled = true
            reverb.level = level
            player.setAuxEffectInfo(reverb.toAudioEffect())
        }
    }

    /**
     * Applies the preset constants from ReverbEffect to all ten reverb parameters on top of the
     * given session and level.
     */
    private fun createReverb(sessionId: Int, level: Float): ReverbEffect {
        val reverb = ReverbEffect(1, sessionId, level)
        reverb.decayHFRatio = ReverbEffect.DECAY_HF_RATIO
        reverb.reflectionsLevel = ReverbEffect.REFLECTION_LEVEL
        reverb.reflectionsDelay = ReverbEffect.REFLECTION_DELAY
        reverb.decayTime = ReverbEffect.DECAY_TIME
        reverb.density = ReverbEffect.DENSITY
        reverb.diffusion = ReverbEffect.DIFFUSION
        reverb.reverbLevel = ReverbEffect.REVERB_LEVEL
        reverb.reverbDelay = ReverbEffect.REVERB_DELAY
        reverb.roomLevel = ReverbEffect.ROOM_LEVEL
        reverb.roomHFLevel = ReverbEffect.ROOM_HF_LEVEL

        return reverb
    }

    fun setPlaybackSpeed(playerTag: String, speed: Float) {
        // Zero and negative values are rejected.
        if (speed <= 0) {
            AudioLogger.error("AudioPlayerService", "Speed value must be positive")
            return
        }

        val player = getPlayer(playerTag)
        player?.setPlaybackSpeed(speed)
    }

    fun setPitch(playerTag: String, pitch: Float) {
        if (pitch <= 0) {
            AudioLogger.error("AudioPlayerService", "Pitch value must be positive")
            return
        }

        // Keeps the player's current speed and replaces only the pitch.
        getPlayer(playerTag)?.let { it.playbackParameters = PlaybackParameters(it.playbackParameters.speed, pitch) }
    }

    fun setLooping(playerTag: String, loop: Boolean) {
        // Setting loop to true uses REPEAT_MODE_ONE, which repeats the single media item.
        getPlayer(playerTag)?.repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
    }

    /**
     * Pauses every player, but publishes a paused ReadyState only when at least one player exists.
     * The notification is refreshed in every case. Any exception is logged by its message only.
     */
    fun pauseAllPlayers() {
        try {
            players.forEach{ (_, player) ->
                player.pause()
            }

            if (players.size > 0) {
                val state = PlayerState.ReadyState().apply {
                    isPlaying = false
                    isReadyToPlay = true
                }

                updateState(state)
            }

            AudioPlayerNotificationManager.getInstance()?.refreshNotification(false)
        } catch (ex: java.lang.Exception) {
            ex.localizedMessage?.let(AudioLogger::error)
        }
    }

    /**
     * Posts playAll to the main looper, the thread the players were created on.
     */
    fun playAllAsync() {
        Handler(Looper.getMainLooper()).post {
            playAll()
        }
    }

    /**
     * Runs on the main looper via playAllAsync().
     */
    private fun playAll() {
        // Before starting, resetPlayer switches each player to REPEAT_MODE_ALL and prepares it
        // again, so players stopped earlier can play.
        players.forEach{ (_, player) ->
            resetPlayer(player)
            player.playWhenReady = true
        }

        if (players.size > 0) {
            AudioPlayerNotificationManager.getInstance()?.refreshNotification(true)

            val state = PlayerState.ReadyState().apply {
                isPlaying = true
                isReadyToPlay = true
            }

            updateState(state)
        }
    }

    /**
     * Reuses the player for this tag or builds a new one with a custom buffer. setCurrent only has
     * an effect when the player is created here, so passing it for an existing tag does not change
     * the current player. The media item is replaced and prepared on every call.
     */
    fun play(name: String, streamUri: String, setCurrent: Boolean, playWhenReady: Boolean = false) {
        try {
            applicationContext?.let { context ->
                var player = players[name]
                if (player == null) {
                    val loadControl = DefaultLoadControl.Builder()
                        .setAllocator(DefaultAllocator(true, 16))
                        .setBufferDurationsMs(3000, 8000, 500, 1500)
                        .setTargetBufferBytes(DefaultLoadControl.DEFAULT_TARGET_BUFFER_BYTES)
                        .setPrioritizeTimeOverSizeThresholds(true)
                        .build()

                    player = ExoPlayer.Builder(context).setLoadControl(loadControl).build()
                    player.repeatMode = Player.REPEAT_MODE_ONE
                    players[name] = player

                    attachListener(player, name)

                    if (setCurrent) {
                        // The outgoing current player's reverb is released before the tag changes
                        // hands.
                        currentPlayerTag?.let(::releaseReverb)
                        currentPlayerTag = name
                        attachPlayerListener()
                    }
                }

                val mediaSource = MediaItem.fromUri(streamUri)

                player.setMediaItem(mediaSource)
                player.prepare()
                player.playWhenReady = playWhenReady
            }
        } catch (e: Exception) {
            AudioLogger.error(
                "AudioPlayerService",
                "Can't set new player for file <${streamUri}>: ${e.localizedMessage}"
            )
            e.printStackTrace()
        }
    }

    /**
     * Adds a new listener on every call, and none is removed, so a player that stops being current
     * keeps reporting state through updateState.
     */
    fun attachPlayerListener() {
        val player = getCurrentPlayer()

        player?.addListener(object : Player.Listener {
            // When playback stops, a state is sent only if the player is buffering or ready; idle
            // and ended return without any update.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                super.onIsPlayingChanged(isPlaying)
                val state: PlayerState = if (isPlaying) {
                    PlayerState.ReadyState().apply {
                        this.isPlaying = true
                        isReadyToPlay = true
                        isLoading = false
                        isBuffering = false
                    }
                } else {
                    when (player.playbackState) {
                        Player.STATE_BUFFERING -> PlayerState.BufferingState()
                        Player.STATE_READY -> PlayerState.ReadyState()
                        else -> return
                    }.apply {
                        isBuffering = false
                        isLoading = false
                        this.isPlaying = player.playWhenReady
                    }
                }

                updateState(state)
            }

            // Loading is reported as a playing ReadyState. When loading finishes, a state is
            // published only if the player is STATE_READY, copying its actual isPlaying.
            override fun onIsLoadingChanged(isLoading: Boolean) {
                super.onIsLoadingChanged(isLoading)
                val state: PlayerState = if (isLoading) {
                    PlayerState.ReadyState().apply {
                        isPlaying = true
                    }
                } else {
                    if (player.playbackState != Player.STATE_READY) {
                        return
                    }

                    PlayerState.ReadyState().apply {
                        isPlaying = player.isPlaying
                    }
                }.apply {
                    isReadyToPlay = true
                    isBuffering = false
                    this.isLoading = false
                }

                updateState(state)
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                super.onPlaybackStateChanged(playbackState)
                // STATE_ENDED and unknown values return early, so nothing is published for them.
                val state = when (playbackState) {
                    Player.STATE_BUFFERING -> PlayerState.BufferingState().apply {
                        isBuffering = true
                        isPlaying = false
                    }
                    Player.STATE_READY -> PlayerState.ReadyState().apply {
                        isReadyToPlay = true
                        isBuffering = false
                    }
                    Player.STATE_IDLE -> PlayerState.IdleState().apply {
                        isReadyToPlay = false
                        isPlaying = false
                    }
                    Player.STATE_ENDED -> return
                    else -> return
                }

                updateState(state)
            }

            override fun onPlayerError(error: PlaybackException) {
                super.onPlayerError(error)
                // Copies the ExoPlayer error code and its name into a PlayerError, then publishes
                // it as FailedState.
                val playerError = PlayerError().apply {
                    domain = error.errorCodeName
                    code = error.errorCode
                }

                updateState(PlayerState.FailedState(playerError))
            }

            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int
            ) {
                super.onPositionDiscontinuity(oldPosition, newPosition, reason)
                // After a seek, the timer is stopped and a single progress snapshot is sent. The
                // timer starts again only when a later update reports a playing ReadyState.
                if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                    stopProgressTimer()

                    val progress = AudioProgress().apply {
                        // Integer division truncates here, so 12345 ms is reported as 12.0 s,
                        // unlike the timer's fractional seconds.
                        setPosition((player.contentPosition / 1000).toDouble())
                        setDuration((player.contentDuration / 1000).toDouble())
                    }

                    Handler(Looper.getMainLooper()).post {
                        for (callback in callbacks) {
                            callback.onAudioProgress(progress)
                        }
                    }
                }
            }
        })
    }

    /**
     * Switches to REPEAT_MODE_ALL, replacing the REPEAT_MODE_ONE set at creation, and prepares the
     * player again.
     */
    private fun resetPlayer(player: ExoPlayer) {
        player.repeatMode = Player.REPEAT_MODE_ALL
        player.prepare()
    }

    /**
     * Disables the effect, releases it and drops it from the map, so the next setReverbLevel for
     * this tag creates a fresh one; an absent tag is ignored.
     */
    private fun releaseReverb(name: String) {
        val reverb = reverbs[name]
        if (reverb != null) {
            reverb.enabled = false
            reverb.release()
            reverbs.remove(name)
        }
    }

    /**
     * Reports progress every 250 ms after a 250 ms delay. The task runs on the timer thread and
     * posts one runnable per callback, and each runnable looks up the current player again on the
     * main thread in case it was removed in between.
     */
    private fun startProgressTimer() {
        if (progressTimer != null) {
            return
        }
        progressTimer = Timer("PlayerProgress", false)
        val audioProgressTask = object : TimerTask() {
            override fun run() {
                val player = getCurrentPlayer()
                if (player == null) {
                    stopProgressTimer()
                    return
                }
                for (callback in callbacks) {
                    Handler(Looper.getMainLooper()).post {
                        val currentPlayer = getCurrentPlayer()
                        if (currentPlayer != null) {
                            val playedSeconds = AudioProgress().apply {
                                // Fractional seconds: 1500 ms is reported as 1.5.
                                setPosition(currentPlayer.contentPosition / 1000.0)
                                setDuration(currentPlayer.contentDuration / 1000.0)
                            }

                            callback.onAudioProgress(playedSeconds)
                        }
                    }
                }
            }
        }
        progressTimer?.schedule(audioProgressTask, 250, 250)
    }

    private fun stopProgressTimer() {
        progressTimer?.cancel()
        progressTimer = null
    }

    /**
     * Only a ReadyState with isPlaying true keeps the timer running; every other state stops it.
     */
    private fun updateProgressTimer() {
        val playerState = playbackState
        if (playerState is PlayerState.ReadyState && playerState.isPlaying) {
            startProgressTimer()
        } else {
            stopProgressTimer()
        }
    }

    /**
     * The timer is updated before callbacks are notified, so a callback that reads progress sees
     * the timer already matching the new state.
     */
    private fun notifyStateChanged() {
        updateProgressTimer()

        val currentState = playbackState
        for (callback in callbacks) {
            callback.onPlayerStateChanged(currentState)
        }
    }

    /**
     * Initializes the notification manager singleton and shows its notification with false as soon
     * as the service is created.
     */
    private fun initNotification(context: Context) {
        AudioPlayerNotificationManager.initialize(context)
        AudioPlayerNotificationManager.getInstance()?.showNotification(false)
    }

    /**
     * Lets in-process clients that bind to the service call its public methods directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): AudioPlayerService {
            return this@AudioPlayerService
        }
    }
}
