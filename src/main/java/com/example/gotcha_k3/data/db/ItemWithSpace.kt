/*
 * One row of the items-with-space query: the item and, when its pin belongs to a space, that
 * space's name and id (both null for an unlinked item).
 */
package com.example.gotcha_k3.data.db

import androidx.room.Embedded

data class ItemWithSpace(
    @Embedded val item: ItemEntity,
    val spaceName: String?,
    val spaceId: String?,
)
