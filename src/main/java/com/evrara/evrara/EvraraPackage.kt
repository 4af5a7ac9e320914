/*
 * Gives React Native the app's two native modules, PlayerModule and SFAudioModule, each built on
 * the same React context.
 */
package com.evrara.evrara

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactPackage

class EvraraPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(PlayerModule(reactContext), SFAudioModule(reactContext))
}
