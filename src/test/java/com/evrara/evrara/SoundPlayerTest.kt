/*
 * Drives the audio player service through JS-style calls and notification broadcasts, then checks
 * its private state by reflection. Each test runs in an app that AppTest starts anew, so the
 * players map, the current tag and the reverbs are read live through getters. Players load and
 * timers run on other threads, so most checks poll with waitUntil instead of asserting once.
 * settle is used only where nothing observable changes.
 */
package com.evrara.evrara

import android.app.NotificationManager
import app.audioplayer.AudioPlayer
import app.audioplayer.ReverbEffect
import com.evrara.evrara.audioplayer.player.AudioPlayerService
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import testing.AppTest

class SoundPlayerTest : AppTest() {
    private val service get() = service<AudioPlayerService>()
    /**
     * A getter, not a stored value, so each access reads the map as it is now, since sounds are
     * added and removed during a test.
     */
    private val players get() = service.field<HashMap<String, ExoPlayer>>("players")
    private val birds get() = players.getValue("birds")
    /**
     * Null until the service posts a notification with id 2, and null again once it is removed.
     */
    private val notification get() = shadowOf(app.getSystemService(NotificationManager::class.java)!!).getNotification(2)

    /** A track of two sounds, "birds" leading; it has no title. */
    private fun load(method: String = "SFAudio.load", start: Boolean = false) {
        // Gson turns these maps into JSON, which AppHost hands to the module as a ReadableMap, so
        // 0.8 arrives as a Double.
        call(method, mapOf(
            "id" to "forest", "startPlaybackImmediately" to start,
            "sounds" to listOf(
                mapOf("name" to "birds", "localPath" to silence, "isLeading" to true, "volume" to 0.8),
                mapOf("name" to "wind", "url" to "examples/rain.wav", "volume" to 0.5),
            ),
        ))
        // Both players must reach STATE_READY before a test seeks or reads positions.
        waitUntil("sounds ready") { players.size == 2 && players.values.all { it.playbackState == Player.STATE_READY } }
    }

    /**
     * Set to play and not idle. Several players at once can stay in buffering under Robolectric's
     * audio track, so isPlaying is not waited for; a released player stays idle.
     */
    private val ExoPlayer.started get() = playWhenReady && playbackState != Player.STATE_IDLE

    @Test
    fun initializeBindsTheServiceAndRegistersTheModule() {
        assertTrue(AudioPlayer.isInitialized())
        assertTrue(service.callbacks.single() is SFAudioModule)
    }

    @Test
    fun loadPlaysEachSoundAtItsVolumeWithTheLeadingOneCurrent() {
        load(start = true)
        waitUntil { players.values.all { it.started } }
        assertEquals("birds", service.field<String>("currentPlayerTag"))
        assertEquals(0.8f, birds.volume)
        assertEquals(0.5f, players.getValue("wind").volume)
        // A new leading sound takes over the current tag but is expected to load without starting,
        // even though the track was playing.
        call("SFAudio.changeLeadingSound", mapOf("sounds" to listOf(mapOf("name" to "rain", "url" to silence, "isLeading" to true))))
        waitUntil { service.field<String>("currentPlayerTag") == "rain" }
        assertFalse(players.getValue("rain").playWhenReady)
    }

    @Test
    fun addSoundPlaysAtOnceRepeatingOnlyWhenLoopedAndRemoveDropsIt() {
        // The third argument is the loop flag, which the repeat modes below check.
        call("SFAudio.addSound", "bell", silence, false)
        call("SFAudio.addSound", "drone", silence, true)
        waitUntil { players["bell"]?.started == true && players["drone"]?.started == true }
        assertEquals(Player.REPEAT_MODE_OFF, players.getValue("bell").repeatMode)
        assertEquals(Player.REPEAT_MODE_ONE, players.getValue("drone").repeatMode)
        call("SFAudio.removeSound", "bell")
        waitUntil { players.keys == setOf("drone") }
        call("SFAudio.removeAll")
        waitUntil { players.isEmpty() }
    }

    @Test
    fun playPauseAndPlayAgainFromJsAndTheNotificationButtons() {
        load()
        call("SFAudio.play")
        waitUntil { players.values.all { it.started } }
        // Once played, the leading sound's player uses REPEAT_MODE_ALL, unlike the single repeat
        // of a looped added sound.
        assertEquals(Player.REPEAT_MODE_ALL, birds.repeatMode)
        call("SFAudio.pause")
        waitUntil { players.values.none { it.playWhenReady } }
        // These are the actions the notification buttons send, and they must act like the JS calls
        // above.
        broadcast("MEDIA_ACTION_PLAY")
        waitUntil { players.values.all { it.started } }
        broadcast("MEDIA_ACTION_PAUSE")
        waitUntil { players.values.none { it.playWhenReady } }
    }

    @Test
    fun skipRewindAndSeekMoveTheCurrentSound() {
        load()
        call("SFAudio.skip")
        // Skip and forward move the current sound 15 s ahead and rewind moves it 15 s back, giving
        // 0, 15,000, 30,000, 15,000 and then 0 ms.
        waitUntil { birds.currentPosition == 15_000L }
        broadcast("MEDIA_ACTION_FORWARD")
        waitUntil { birds.currentPosition == 30_000L }
        call("SFAudio.rewind")
        waitUntil { birds.currentPosition == 15_000L }
        broadcast("MEDIA_ACTION_REWIND")
        waitUntil { birds.currentPosition == 0L }
        call("SFAudio.seek", 0.75, "birds")
        // 0.75 of the 60 s silence file is 45,000 ms.
        waitUntil { birds.currentPosition == 45_000L }
        // Only the named sound moves, so wind stays at its start.
        assertEquals(0L, players.getValue("wind").currentPosition)
    }

    @Test
    fun effectsApplyInRangeAndRefuseOutOfRange() {
        load()
        // Each value here lies outside its accepted range: reverb 150, speed and pitch -1 or 0,
        // and volume 2.
        call("SFAudio.setReverb", 150, "birds")
        call("SFAudio.setSpeed", -1, "birds")
        call("SFAudio.setSpeed", 0, "birds")
        call("SFAudio.setVolume", 2, "birds")
        call("SFAudio.setPitch", -1, "birds")
        call("SFAudio.setPitch", 0, "birds")
        // Refused calls change nothing that can be waited on, so the posted calls are just given
        // time to run.
        settle()
        assertTrue(service.field<Map<String, ReverbEffect>>("reverbs").isEmpty())
        assertEquals(1f, birds.playbackParameters.speed)
        assertEquals(1f, birds.playbackParameters.pitch)
        // 0.8 is the volume set by load, left unchanged by the refused setVolume.
        assertEquals(0.8f, birds.volume)
        call("SFAudio.setReverb", 50, "birds")
        call("SFAudio.setSpeed", 1.5, "birds")
        call("SFAudio.setVolume", 0.3, "birds")
        call("SFAudio.setPitch", 1.2, "birds")
        settle()
        val reverb = service.field<Map<String, ReverbEffect>>("reverbs").getValue("birds")
        assertTrue(reverb.enabled)
        // A reverb of 50 is stored as level 0.5.
        assertEquals(0.5f, reverb.level)
        assertEquals(1.5f, birds.playbackParameters.speed)
        assertEquals(1.2f, birds.playbackParameters.pitch)
        assertEquals(0.3f, birds.volume)
        call("SFAudio.removeSound", "birds")
        settle()
        call("SFAudio.changeLeadingSound", mapOf("sounds" to listOf(mapOf("name" to "birds", "url" to silence, "isLeading" to true))))
        settle()
        call("SFAudio.setReverb", 50, "birds")
        // The re-added birds must get a fresh ReverbEffect, checked by identity, not the one kept
        // for the removed player.
        waitUntil { service.field<Map<String, ReverbEffect>>("reverbs")["birds"].let { it !== reverb && it?.enabled == true } }
    }

    @Test
    fun timerPausesAfterMinutesNotSeconds() {
        load(start = true)
        waitUntil { birds.started }
        call("SFAudio.timer", 1)
        // With a timer of 1, playback still goes on 1.5 s later, so the argument counts minutes.
        AppHost.pass(1500)
        assertTrue(birds.playWhenReady)
        // A timer of 0 is expected to pause every player within the wait.
        call("SFAudio.timer", 0)
        waitUntil { players.values.none { it.playWhenReady } }
    }

    @Test
    fun stateProgressAndErrorEventsReachJs() {
        load()
        // Events reach output as "event <name> <json>", built by AppHost's jsEventSink.
        waitUntil { output.any { it.startsWith("event EventAudioPlayerState") && "\"type\":\"Ready\"" in it } }
        call("SFAudio.seek", 0.5, "birds")
        // Seeking to 0.5 of 60 s reports position 30.0, in seconds.
        val atSeek = { output.filter { it.startsWith("event EventAudioProgress") && "\"position\":30.0" in it } }
        waitUntil { atSeek().isNotEmpty() }
        // Every progress event at that position must also carry the 60 s duration.
        assertTrue(output.toString(), atSeek().all { "\"duration\":60.0" in it })
        // A leading sound at a missing path must come back to JS as an Error state event.
        call("SFAudio.changeLeadingSound", mapOf("sounds" to listOf(mapOf("name" to "gone", "localPath" to "/no/such.wav", "isLeading" to true))))
        waitUntil { output.any { it.startsWith("event EventAudioPlayerState") && "\"type\":\"Error\"" in it } }
    }

    @Test
    fun theCurrentSoundIsReportedPlayingWithItsProgress() {
        call("SFAudio.load", mapOf("startPlaybackImmediately" to true, "sounds" to listOf(mapOf("name" to "birds", "localPath" to silence, "isLeading" to true))))
        val lastState = { output.last { it.startsWith("event EventAudioPlayerState") } }
        var reportedStopped = 0
        waitUntil("progress") {
            // Counts each poll where the player is playing but the last state event still says it
            // is not.
            if (players["birds"]?.isPlaying == true && "\"isPlaying\":false" in lastState()) reportedStopped++
            output.count { it.startsWith("event EventAudioProgress") } >= 2
        }
        // Requires zero such polls across at least two progress events.
        assertEquals(output.toString(), 0, reportedStopped)
    }

    @Test
    fun notificationShowsThePlayStateAndHidesOnRelease() {
        // The notification already shows Paused right after start, before any track is loaded.
        waitUntil { notification?.extras?.getCharSequence("android.text")?.toString() == "Paused" }
        load()
        call("SFAudio.play")
        waitUntil { notification?.extras?.getCharSequence("android.text")?.toString() == "Playing" }
        val actions = notification!!.actions.map { shadowOf(it.actionIntent).savedIntent.action }
        // While playing, the buttons are rewind, pause and forward, in that order.
        assertEquals(listOf("MEDIA_ACTION_REWIND", "MEDIA_ACTION_PAUSE", "MEDIA_ACTION_FORWARD"), actions)
        assertEquals(MainActivity::class.java.name, shadowOf(notification!!.contentIntent).savedIntent.component?.className)
        call("SFAudio.removeAll")
        waitUntil { notification == null }
    }

    @Test
    fun broadcastBeforeInitIsOnlyLogged() {
        // Clearing the instance makes the receiver run as if the player had never been
        // initialized.
        setStatic(AudioPlayer::class.java, "instance", null)
        broadcast("MEDIA_ACTION_PLAY")
        // Only an ERROR-level log naming AudioBroadCastPlayback in its tag or message is expected.
        waitUntil { logged("AudioBroadCastPlayback") }
    }
}
