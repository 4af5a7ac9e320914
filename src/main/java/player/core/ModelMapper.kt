package player.core

import model.TrackInfo

/**
 * Only id and name are passed into the TrackInfo.
 */
fun ReverbEffect.toItem(): TrackInfo {
    return TrackInfo(id, name)
}
