/*
 * Binds one space to an open callback as a no-argument function for a click handler.
 */
package com.example.gotcha_k3.ui.screens

import com.example.gotcha_k3.data.db.SpaceWithCount

/** Opens [space] by passing its id to [onOpenSpace]. */
internal class SpaceGridOpenAction(
    private val onOpenSpace: (String) -> Unit,
    private val space: SpaceWithCount,
) : () -> Unit {
    override fun invoke() = onOpenSpace(space.space.id)
}
