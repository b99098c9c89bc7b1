/*
 * Click callback object that forwards to the view model's repeatQuestion.
 */
package com.calmelin.world.ui.screens

import com.calmelin.world.game.MapViewModel

internal class RepeatQuestionClick(
    private val viewModel: MapViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.repeatQuestion()
    }
}
