// Stand-in for React Native's DeviceEventManagerModule: JS's device event emitter, reached through
// ReactContext.getJSModule.
package com.facebook.react.modules.core

import com.facebook.react.bridge.JavaScriptModule

class DeviceEventManagerModule {
    interface RCTDeviceEventEmitter : JavaScriptModule {
        fun emit(eventName: String, data: Any?)
    }
}
