/*
 * Gives each test a freshly started app. It clears the player singletons, starts the host,
 * collects every line that reaches JS into output, and destroys the services after the test.
 * Helpers then drive calls, poll for conditions on real and looper time, and reach private fields
 * by reflection.
 */
package testing

import android.app.Service
import android.content.Intent
import android.util.Log
import app.audioplayer.AudioPlayer
import com.facebook.react.bridge.NativeModule
import com.google.gson.Gson
import host.AppHost
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import player.core.PlayerController

/** Starts the app as the host does before each test; the players' singletons start anew. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Every event, callback, promise and return line, in the order they arrive.
     */
    val output = mutableListOf<String>()
    private lateinit var modules: Map<String, NativeModule>
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startApp() {
        // Static singletons outlive a test, so they are reset before the host starts.
        setStatic(PlayerController::class.java, "state", PlayerController.InitState.NOT_INITIATED)
        setStatic(PlayerController::class.java, "playerInstance", null)
        setStatic(AudioPlayer::class.java, "instance", null)
        modules = AppHost.start { output += it }
    }

    @After
    fun stopServices() = AppHost.services.forEach { it.onDestroy() }

    /**
     * Arguments go as a JSON array, so seek with 0.75 and "birds" becomes SFAudio.seek
     * [0.75,"birds"].
     */
    fun call(method: String, vararg args: Any?) = AppHost.play(modules, "$method ${Gson().toJson(args)}") { output += it }

    fun waitUntil(what: String = "condition", condition: () -> Boolean) {
        // Gives up after 10 s and fails with the output so far, letting 20 ms pass on each round.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what; output: $output")
            AppHost.pass(20)
        }
    }

    /** Lets the calls already posted run. */
    fun settle() = AppHost.pass(300)

    fun waitFor(line: String) = waitUntil(line) { line in output }

    /**
     * Fails unless exactly one service of type T was created.
     */
    inline fun <reified T : Service> service(): T = AppHost.services.filterIsInstance<T>().single()

    @Suppress("UNCHECKED_CAST")
    fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    fun broadcast(action: String) = app.sendBroadcast(Intent(action).setPackage(app.packageName))

    /**
     * Only ERROR logs count, with the text searched in the tag and message joined.
     */
    fun logged(text: String) = ShadowLog.getLogs().any { it.type == Log.ERROR && text in it.tag + it.msg }

    fun setStatic(type: Class<*>, name: String, value: Any?) =
        type.getDeclaredField(name).apply { isAccessible = true }.set(null, value)

    companion object {
        /** A WAV of silence, 8 kHz 8-bit mono, long enough to seek in. */
        val silence: String by lazy {
            // 60 s at 8000 one-byte samples per second, where 0x80 is the zero level of unsigned
            // 8-bit PCM.
            val data = ByteArray(8000 * 60) { 0x80.toByte() }
            // The RIFF size counts the 36 header bytes after its own field, plus the data.
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray())
                .putInt(36 + data.size).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
                .putInt(8000).putInt(8000).putShort(1).putShort(8).put("data".toByteArray()).putInt(data.size)
            // Built once, the temp file's path is shared by all tests, and the file is deleted
            // when the JVM exits.
            File.createTempFile("silence", ".wav").apply { writeBytes(header.array() + data); deleteOnExit() }.path
        }
    }
}
