/*
 * One row of the pins-of-a-space query: the pin, how many items it holds, and the thumbnail of its
 * most recently created item (null when it has none).
 */
package com.example.gotcha_k3.data.db

import androidx.room.Embedded

data class PinWithMeta(
    @Embedded val pin: PinEntity,
    val itemCount: Int,
    val latestThumb: ByteArray?,
)
