/*
 * Gives React Native the app's single package, EvraraPackage.
 */
package com.evrara.evrara

import android.app.Application
import com.facebook.react.bridge.ReactApplication

class MainApplication : Application(), ReactApplication {
    override fun getPackages() = listOf(EvraraPackage())
}
