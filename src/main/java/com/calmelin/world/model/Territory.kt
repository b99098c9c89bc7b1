package com.calmelin.world.model

/** A territory the player can be asked to find, regardless of which level it came from. */
data class Territory(
    val name: String,
    val kind: TerritoryKind,
    val context: String,
    /** BCP-47 language tag of [name], or null. */
    val languageTag: String?,
)
