// Stand-in for React Native's Java bridge (com.facebook.react.bridge), which cannot run here: only the
// members this app calls. Maps are real maps, as JS would get them; JS modules and events go to the
// host (stubs/host) through ReactContext.jsEventSink.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import java.lang.reflect.Proxy

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface Callback {
    fun invoke(vararg args: Any?)
}

interface Promise {
    fun resolve(value: Any?)
}

interface JavaScriptModule

interface NativeModule {
    fun getName(): String
    fun initialize()
}

interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

/** The application that hands React Native its packages. */
interface ReactApplication {
    fun getPackages(): List<ReactPackage>
}

interface ReadableMap {
    fun toHashMap(): HashMap<String, Any>
}

interface WritableMap : ReadableMap {
    fun putString(key: String, value: String?)
    fun putMap(key: String, value: ReadableMap?)
}

class WritableNativeMap(private val values: HashMap<String, Any?> = HashMap()) : WritableMap {
    override fun putString(key: String, value: String?) {
        values[key] = value
    }

    override fun putMap(key: String, value: ReadableMap?) {
        values[key] = value?.toHashMap()
    }

    @Suppress("UNCHECKED_CAST")
    override fun toHashMap() = values as HashMap<String, Any>

    override fun toString() = values.toString()
}

object Arguments {
    fun createMap(): WritableMap = WritableNativeMap()

    fun makeNativeMap(map: Map<String, Any?>): WritableNativeMap = WritableNativeMap(HashMap(map))
}

open class ReactContext(base: Context) : ContextWrapper(base) {
    /** Receives every call on a JS module: the module, the method and its arguments. */
    var jsEventSink: (String, String, List<Any?>) -> Unit = { _, _, _ -> }
    val nativeModules = mutableListOf<NativeModule>()

    fun <T : JavaScriptModule> getJSModule(type: Class<T>): T = type.cast(
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            jsEventSink(type.simpleName, method.name, args?.toList() ?: emptyList())
            null
        }
    )

    fun <T : NativeModule> getNativeModule(type: Class<T>): T? =
        nativeModules.firstOrNull { type.isInstance(it) }?.let(type::cast)
}

class ReactApplicationContext(base: Context) : ReactContext(base)

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
    open fun getConstants(): Map<String, Any>? = null

    override fun initialize() {}
}
