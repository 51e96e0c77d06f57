/*
 * One row of the spaces query: the space and the number of items placed at its pins.
 */
package com.example.gotcha_k3.data.db

import androidx.room.Embedded

data class SpaceWithCount(
    @Embedded val space: SpaceEntity,
    val itemCount: Int,
)
