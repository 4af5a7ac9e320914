// Stand-in for the device and React Native's host: starts the app under Robolectric as Android and
// React Native would (the application, its services bound on request, the React package's modules
// with initialize()), then plays a file of JS calls, one a line, and prints what comes back to JS.
package host

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaFormat
import android.os.Looper
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplication
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.google.android.exoplayer2.util.MimeTypes
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

object AppHost {
    private val gson = GsonBuilder().serializeNulls().create()

    /** The app's services, created as Android creates them for a bind. */
    val services = mutableListOf<Service>()

    fun json(value: Any?): String = gson.toJson(if (value is ReadableMap) value.toHashMap() else value)

    /** Starts the app and returns its native modules by name; [output] gets what reaches JS. */
    fun start(output: (String) -> Unit): Map<String, NativeModule> {
        val app = RuntimeEnvironment.getApplication()
        addMp3Decoder()
        services.clear()
        val infos = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SERVICES).services
        for (info in infos.orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(info.name) as Class<out Service>
            val binder = Robolectric.buildService(type).create().get().also(services::add).onBind(Intent())
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, type), ComponentName(app, type), binder)
        }
        val context = ReactApplicationContext(app)
        context.jsEventSink = { _, _, args -> output("event ${args[0]} ${json(args[1])}") }
        val modules = (app as ReactApplication).getPackages().flatMap { it.createNativeModules(context) }
        context.nativeModules += modules
        modules.forEach { it.initialize() }
        pass(100)
        return modules.associateBy { it.getName() }
    }

    /** A device has an MP3 decoder; this one reads the frames and gives silence of the same length. */
    private fun addMp3Decoder() {
        val format = MediaFormat.createAudioFormat(MimeTypes.AUDIO_MPEG, 44100, 2)
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(MP3_DECODER).setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build())
                .build()
        )
        ShadowMediaCodec.addDecoder(MP3_DECODER, ShadowMediaCodec.CodecConfig(8192, 8192) { input, output ->
            input.position(input.limit())
            output.put(ByteArray(minOf(output.remaining(), 2304)))
        })
        MediaCodecUtil.clearDecoderInfoCache()
    }

    private const val MP3_DECODER = "host.mp3.decoder"

    /** Lets [millis] pass, on the main looper and in real time (players load and timers run on threads). */
    fun pass(millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        } while (System.currentTimeMillis() < end)
    }

    /** Plays one line: `Module.method [JSON arguments]` or `wait MILLIS`; blank and # lines are skipped. */
    fun play(modules: Map<String, NativeModule>, line: String, output: (String) -> Unit) {
        val text = line.trim()
        if (text.isEmpty() || text.startsWith("#")) return
        if (text.startsWith("wait ")) return pass(text.removePrefix("wait ").trim().toLong())
        val call = text.substringBefore(' ')
        val json = text.substringAfter(' ', "[]")
        val module = modules[call.substringBefore('.')] ?: error("No module for $call")
        val name = call.substringAfter('.')
        val method = module.javaClass.methods.first { it.name == name }
        val args = JsonParser.parseString(json).asJsonArray.iterator()
        val values = method.parameterTypes.map { type ->
            when (type) {
                Callback::class.java -> object : Callback {
                    override fun invoke(vararg args: Any?) = output("callback $call ${json(args)}")
                }
                Promise::class.java -> object : Promise {
                    override fun resolve(value: Any?) = output("promise $call ${json(value)}")
                }
                Function0::class.java -> { -> output("function $call called") }
                else -> convert(args.next(), type)
            }
        }
        val result = method.invoke(module, *values.toTypedArray())
        if (result != null && result != Unit) output("return $call ${json(result)}")
    }

    private fun convert(element: JsonElement, type: Class<*>): Any? = when (type) {
        String::class.java -> element.asString
        Int::class.java -> element.asInt
        Float::class.java -> element.asFloat
        Double::class.java -> element.asDouble
        Boolean::class.java -> element.asBoolean
        ReadableMap::class.java -> if (element.isJsonNull) null else WritableNativeMap(plain(element) as HashMap<String, Any?>)
        else -> error("Unsupported parameter type $type")
    }

    /** A JSON value as React Native hands it to Java: HashMap, ArrayList, Double, Boolean, String. */
    private fun plain(element: JsonElement): Any? = when {
        element.isJsonObject -> HashMap(element.asJsonObject.entrySet().associate { it.key to plain(it.value) })
        element.isJsonArray -> ArrayList(element.asJsonArray.map(::plain))
        element.isJsonNull -> null
        element.asJsonPrimitive.isNumber -> element.asDouble
        element.asJsonPrimitive.isBoolean -> element.asBoolean
        else -> element.asString
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AppHostRun {
    @Test
    fun run() {
        val modules = AppHost.start(::println)
        File(System.getProperty("calls")).forEachLine { AppHost.play(modules, it, ::println) }
        AppHost.pass(0) // answers that the last call posted to the main looper
    }
}

fun main(args: Array<String>) {
    System.setProperty("calls", File(args[0]).absolutePath)
    val result = JUnitCore.runClasses(AppHostRun::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
