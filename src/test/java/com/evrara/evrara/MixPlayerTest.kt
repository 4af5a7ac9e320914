/*
 * Drives the mix player through PlayerModule calls, as JS would, and checks the state of
 * PlayerService's ExoPlayers, reverbs and pause timer, along with notification 1. The getters read
 * the service's private fields on every access, so each check sees the current contents. initWith
 * loads the named tracks and waits until every one is ready. Most calls take effect later, so the
 * checks wait for a condition, and settle runs before a check that expects nothing to change.
 */
package com.evrara.evrara

import android.app.NotificationManager
import app.audioplayer.ReverbEffect
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.gson.JsonParser
import com.syvedor.androidplayer.PlayerService
import java.util.TimerTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import testing.AppTest

class MixPlayerTest : AppTest() {
    /**
     * Read anew on each access, so after removeMusic it shows only the remaining tags.
     */
    private val players get() = service<PlayerService>().field<HashMap<String, ExoPlayer>>("players")
    private val rain get() = players.getValue("rain")
    /**
     * Id 1 is the mix player's notification, the id PlaybackController uses; the getter gives null
     * when none is posted.
     */
    private val notification get() = shadowOf(app.getSystemService(NotificationManager::class.java)!!).getNotification(1)

    private fun initWith(vararg tags: String) {
        call("PlayerModule.init")
        waitFor("callback PlayerModule.init []")
        // Only the tag "song" loads the example file that has tags; every other tag loads silence.
        tags.forEach { call("PlayerModule.setMusic", it, if (it == "song") "examples/song.mp3" else silence) }
        waitUntil("players ready") { tags.all { players[it]?.playbackState == Player.STATE_READY } }
    }

    /**
     * The content intent can point at MainActivity only if init passed that activity class on to
     * the notification.
     */
    @Test
    fun initCallsBackOnceTheServiceIsBoundAndTheNotificationOpensMainActivity() {
        initWith()
        call("PlayerModule.setMediaNotificationVisibility", true)
        waitUntil { notification?.contentIntent != null }
        assertEquals(MainActivity::class.java.name, shadowOf(notification!!.contentIntent).savedIntent.component?.className)
    }

    /**
     * removeMusic drops just the named tag and removeAllMusic empties the map; the dead playback
     * threads of the earlier players show they were released, not just dropped.
     */
    @Test
    fun setMusicLoadsWithoutPlayingAndRemoveDropsOneThenAll() {
        initWith("rain", "song")
        val loaded = players.values.toList()
        assertFalse(rain.playWhenReady)
        call("PlayerModule.removeMusic", "song")
        waitUntil { players.keys == setOf("rain") }
        call("PlayerModule.removeAllMusic")
        waitUntil { players.isEmpty() }
        waitUntil("players released") { loaded.none { it.playbackLooper.thread.isAlive } }
    }

    /**
     * Play sets repeat-all, pause keeps the player READY but clears playWhenReady, and stop
     * returns it to IDLE at position 0, from which play starts again.
     */
    @Test
    fun playPauseAndStopTheMix() {
        initWith("rain")
        call("PlayerModule.playMix")
        waitUntil { rain.isPlaying }
        assertEquals(Player.REPEAT_MODE_ALL, rain.repeatMode)
        call("PlayerModule.pauseMix")
        waitUntil { !rain.playWhenReady }
        assertEquals(Player.STATE_READY, rain.playbackState)
        call("PlayerModule.stopMix")
        waitUntil { rain.playbackState == Player.STATE_IDLE }
        assertEquals(0, rain.currentPosition)
        call("PlayerModule.playMix")
        waitUntil { rain.isPlaying }
    }

    /**
     * The 1.5 call leaves the volume at 0.3, and after settle it is still 0.3.
     */
    @Test
    fun volumeOutOfRangeIsIgnored() {
        initWith("rain")
        call("PlayerModule.setMusicVolume", "rain", 0.3)
        call("PlayerModule.setMusicVolume", "rain", 1.5)
        waitUntil { rain.volume == 0.3f }
        settle()
        assertEquals(0.3f, rain.volume)
    }

    /**
     * A level of 2.0 attaches no reverb, while 0.5 attaches an enabled one that keeps level 0.5.
     * Removing the reverb disables it but keeps its entry, and after the track is removed and
     * loaded again a new level enables it once more.
     */
    @Test
    fun reverbIsAttachedInRangeAndRemoved() {
        initWith("rain")
        val reverbs = service<PlayerService>().field<Map<String, ReverbEffect>>("reverbs")
        call("PlayerModule.setReverbEffect", "rain", 2.0)
        settle()
        assertTrue(reverbs.isEmpty())
        call("PlayerModule.setReverbEffect", "rain", 0.5)
        waitUntil { reverbs["rain"]?.enabled == true }
        assertEquals(0.5f, reverbs.getValue("rain").level)
        call("PlayerModule.removeReverbEffect", "rain")
        waitUntil { reverbs["rain"]?.enabled == false }
        call("PlayerModule.removeMusic", "rain")
        call("PlayerModule.setMusic", "rain", silence)
        call("PlayerModule.setReverbEffect", "rain", 0.5)
        waitUntil { reverbs["rain"]?.enabled == true }
    }

    /**
     * Zero and negative values leave the previous 1.5 speed and 0.8 pitch in place; removing the
     * effects sets both back to 1.
     */
    @Test
    fun speedAndPitchRefuseZeroOrNegativeAndResetOnRemove() {
        initWith("rain")
        call("PlayerModule.setSpeedEffect", "rain", 1.5)
        call("PlayerModule.setSpeedEffect", "rain", -1)
        call("PlayerModule.setSpeedEffect", "rain", 0)
        call("PlayerModule.setPitchEffect", "rain", 0.8)
        call("PlayerModule.setPitchEffect", "rain", -1)
        call("PlayerModule.setPitchEffect", "rain", 0)
        settle()
        assertEquals(1.5f, rain.playbackParameters.speed)
        assertEquals(0.8f, rain.playbackParameters.pitch)
        call("PlayerModule.removeSpeedEffect", "rain")
        call("PlayerModule.removePitchEffect", "rain")
        waitUntil { rain.playbackParameters.speed == 1f && rain.playbackParameters.pitch == 1f }
    }

    /**
     * skipMix(20) goes from 0 to 20,000 ms and seekMix(5) then reaches 25,000 ms, so seeking is
     * relative too; rewindMix(10) brings it to 15,000 ms.
     */
    @Test
    fun skipSeekAndRewindMoveEveryPlayer() {
        initWith("rain")
        call("PlayerModule.skipMix", 20)
        waitUntil { rain.currentPosition == 20_000L }
        call("PlayerModule.seekMix", 5)
        waitUntil { rain.currentPosition == 25_000L }
        call("PlayerModule.rewindMix", 10)
        waitUntil { rain.currentPosition == 15_000L }
    }

    /**
     * A freshly loaded mix reports not playing and paused; after a 3-second skip the longest
     * position is reported as 3000 ms.
     */
    @Test
    fun statusCallsReportPlayStateAndLongestPosition() {
        initWith("rain")
        call("PlayerModule.isPlaying")
        call("PlayerModule.isPaused")
        waitFor("callback PlayerModule.isPlaying [false]")
        waitFor("callback PlayerModule.isPaused [true]")
        call("PlayerModule.skipMix", 3)
        waitUntil { rain.currentPosition == 3000L }
        call("PlayerModule.getLongestTrackPlayPosition")
        waitFor("promise PlayerModule.getLongestTrackPlayPosition 3000")
    }

    /**
     * getConstants has 17 entries, and the track list carries the title and artist read from the
     * song file's tags.
     */
    @Test
    fun audioTracksCarryTheFileTags() {
        initWith("song")
        call("PlayerModule.getConstants")
        assertEquals(17, JsonParser.parseString(output.last().substringAfter("getConstants ")).asJsonObject.size())
        call("PlayerModule.getAudioTracks")
        assertTrue(output.last(), output.last().contains("\"METADATA_TITLE\":\"Night Rain\""))
        assertTrue(output.last().contains("\"METADATA_ARTIST\":\"Evrara\""))
    }

    /**
     * After addListener, playing and pausing each send one EventPlayState event that names the new
     * state.
     */
    @Test
    fun playStateEventsReachJs() {
        initWith("rain")
        call("PlayerModule.addListener", "EventPlayState")
        call("PlayerModule.playMix")
        waitFor("event EventPlayState {\"state\":\"PLAYING\"}")
        call("PlayerModule.pauseMix")
        waitFor("event EventPlayState {\"state\":\"PAUSED\"}")
    }

    @Test
    fun playbackEndListenerRunsWhenTheTracksEnd() {
        initWith("rain")
        call("PlayerModule.setPlaybackEndListener")
        call("PlayerModule.playMix")
        waitUntil { rain.isPlaying }
        // The mix repeats; a track that does not is played to its end.
        rain.repeatMode = Player.REPEAT_MODE_OFF
        // The skip of 120 seconds has to carry the track to its end for the listener to be called.
        call("PlayerModule.skipMix", 120)
        waitFor("function PlayerModule.setPlaybackEndListener called")
    }

    /**
     * A timer of 0 pauses at once. After a timer of 1 is cancelled, TimerTask.cancel returns
     * false, since the task is already cancelled and will not run.
     */
    @Test
    fun pauseTimerPausesTheMixAndCancelStopsIt() {
        initWith("rain")
        call("PlayerModule.playMix")
        waitUntil { rain.isPlaying }
        call("PlayerModule.setPauseTimer", 0)
        waitUntil { !rain.playWhenReady }
        call("PlayerModule.setPauseTimer", 1)
        call("PlayerModule.cancelPauseTimer")
        settle()
        assertFalse(service<PlayerService>().field<TimerTask>("pauseTimer").cancel())
    }

    /**
     * While paused, the only button is Play, and it broadcasts MEDIA_ACTION_PLAY. Tapping it
     * starts the mix, the single button becomes Pause, and hiding the notification removes it.
     */
    @Test
    fun notificationShowsThePlayStateTakesTheIconAndHides() {
        initWith("rain")
        call("PlayerModule.setMediaNotificationVisibility", true)
        call("PlayerModule.setCustomNotificationIcon", true)
        waitUntil { notification?.smallIcon?.resId == R.drawable.ic_play }
        val play = notification!!.actions.single()
        assertEquals("MEDIA_ACTION_PLAY", shadowOf(play.actionIntent).savedIntent.action)
        play.actionIntent.send()
        waitUntil { rain.isPlaying }
        waitUntil { notification!!.actions.single().title == "Pause" }
        call("PlayerModule.setMediaNotificationVisibility", false)
        waitUntil { notification == null }
    }

    /**
     * Before init, a broadcast only logs that there is no player. After init, the pause broadcast
     * stops the mix at IDLE and position 0, and the notification goes back to a Play button.
     * Forward then moves to 15,000 ms and rewind returns to 0.
     */
    @Test
    fun broadcastActionsDriveTheMixOnlyAfterInit() {
        broadcast("MEDIA_ACTION_PLAY")
        waitUntil { logged("Player instance not initialised") }
        initWith("rain")
        call("PlayerModule.setMediaNotificationVisibility", true)
        broadcast("MEDIA_ACTION_PLAY")
        waitUntil { rain.isPlaying }
        broadcast("MEDIA_ACTION_PAUSE")
        waitUntil { rain.playbackState == Player.STATE_IDLE && rain.currentPosition == 0L }
        waitUntil { shadowOf(notification!!.actions.single().actionIntent).savedIntent.action == "MEDIA_ACTION_PLAY" }
        broadcast("MEDIA_ACTION_FORWARD")
        waitUntil { rain.currentPosition == 15_000L }
        broadcast("MEDIA_ACTION_REWIND")
        waitUntil { rain.currentPosition == 0L }
        broadcast("MEDIA_ACTION_PLAY")
        waitUntil { rain.isPlaying }
    }
}
