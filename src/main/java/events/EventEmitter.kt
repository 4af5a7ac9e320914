package events

import app.player.AudioProgress
import app.player.PlayerState
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule

/** Sends the sound player's progress and state to JS through the device event emitter. */
class EventEmitter(private val reactContext: ReactContext) {
    fun sendProgress(progress: AudioProgress) {
        emit(PROGRESS_EVENT, progress.toMap())
    }

    /** The state's map leaves its type out, so it is added here. */
    fun sendPlayerState(playerState: PlayerState) {
        emit(PLAYER_STATE_EVENT, playerState.toMap().apply { put("type", playerState.type) })
    }

    private fun emit(eventName: String, values: HashMap<String, Any?>) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, Arguments.makeNativeMap(values))
    }

    companion object {
        const val PROGRESS_EVENT = "EventAudioProgress"
        const val PLAYER_STATE_EVENT = "EventAudioPlayerState"
    }
}

class EventEmitterProvider {
    fun create(reactContext: ReactContext) = EventEmitter(reactContext)

    companion object {
        val instance = EventEmitterProvider()
    }
}
