package com.calmelin.world.game

import com.calmelin.world.model.Feature

/** A highlight: the features to draw, plus the label name and its anchor. */
data class Highlight(
    val features: List<Feature>,
    val labelName: String,
    val labelLon: Float,
    val labelLat: Float,
    val grouped: Boolean = false,   // multiple grouped regions
)
