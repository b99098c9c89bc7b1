package com.calmelin.world.ui.screens

import com.calmelin.world.game.MapViewModel

internal class MapScreenMapScreenClosure2x7x1x1x1(
    private val viewModel: MapViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.repeatAnnouncement()
    }
}
