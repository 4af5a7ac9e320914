/*
 * Models the player's status as a closed set of subclasses, each reporting its own fixed type
 * label, with shared status flags that callers set on the instance they hold. An instance is
 * turned into a map by toMap, compared field by field in equals, and rendered as text by toString.
 */
package app.player

import com.evrara.evrara.model.Emittable

sealed class PlayerState : Emittable {
    /**
     * Defaults to "undefined"; each subclass overrides it with a getter returning its private
     * label, so a given subclass's type never changes.
     */
    open val type: String = "undefined"
    /**
     * Only the four var flags can change; the other properties are vals with fixed initial values
     * that are the same for every instance.
     */
    var isPlaying = false
    var isLoading = false
    var isReadyToPlay = false
    val isMuted = false
    val volume = 0.0
    val isContentDidFinishPlaying = false
    var isBuffering: Boolean = false
    val isCanSkipForward = false
    val isCanSkipBackward = false
    val rate: Float = 0.0F
    val postBuffer: Double? = 0.0

    class IdleState : PlayerState() {
        companion object

        private val label = "Idle"

        override val type: String get() = label
    }

    class FetchingState : PlayerState() {
        companion object

        private val label = "Fetching"

        override val type: String get() = label
    }

    class BufferingState : PlayerState() {
        companion object

        private val label = "Buffering"

        override val type: String get() = label
    }

    class ReadyState : PlayerState() {
        companion object

        private val label = "Ready"

        override val type: String get() = label
    }

    /**
     * Keeps the given error privately; it appears in neither toMap nor toString.
     */
    class FailedState(private val error: PlayerError) : PlayerState() {
        companion object

        private val label = "Error"

        override val type: String get() = label
    }

    override fun equals(other: Any?): Boolean {
        // Instances of different subclasses are never equal: an IdleState compared with a
        // ReadyState returns false here, before any flag is checked.
        if (javaClass != other?.javaClass) return false

        other as PlayerState

        if (type != other.type) return false
        if (isPlaying != other.isPlaying) return false
        if (isLoading != other.isLoading) return false
        if (isReadyToPlay != other.isReadyToPlay) return false
        if (postBuffer != other.postBuffer) return false
        if (isMuted != other.isMuted) return false
        if (volume != other.volume) return false
        if (isContentDidFinishPlaying != other.isContentDidFinishPlaying) return false
        if (isBuffering != other.isBuffering) return false
        if (isCanSkipForward != other.isCanSkipForward) return false
        if (isCanSkipBackward != other.isCanSkipBackward) return false
        if (rate != other.rate) return false
        return true
    }

    /**
     * Some keys drop the "is" prefix, and type is left out, so the map alone does not show which
     * subclass produced it.
     */
    override fun toMap(): HashMap<String, Any?> {
        return hashMapOf(
            "isPlaying" to isPlaying,
            "isLoading" to isLoading,
            "isReadyToPlay" to isReadyToPlay,
            "postBuffer" to postBuffer,
            "isMuted" to isMuted,
            "volume" to volume,
            "contentDidFinishPlaying" to isContentDidFinishPlaying,
            "isBuffering" to isBuffering,
            "canSkipForward" to isCanSkipForward,
            "canSkipBackward" to isCanSkipBackward,
            "rate" to rate
        )
    }

    override fun toString(): String {
        return "type=$type, isPlaying=$isPlaying, isLoading=$isLoading, isReadyToPlay=$isReadyToPlay," +
                " postBuffer=$postBuffer, isMuted=$isMuted, volume=$volume, contendDidFinishPlayer=$isContentDidFinishPlaying," +
                " isBuffering=$isBuffering, canSkipForward=$isCanSkipForward, canSkipBackward=$isCanSkipBackward, rate=$rate, "
    }
}
