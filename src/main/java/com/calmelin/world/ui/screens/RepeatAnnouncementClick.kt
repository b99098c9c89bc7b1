/*
 * A no-argument click callback that asks the view model to repeat its announcement.
 */
package com.calmelin.world.ui.screens

import com.calmelin.world.game.MapViewModel

internal class RepeatAnnouncementClick(
    private val viewModel: MapViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.repeatAnnouncement()
    }
}
