package com.calmelin.world.game

import com.calmelin.world.model.TerritoryKind

/** A territory to find: its name, its kind, the language to read it in and the misses so far. */
data class FindTarget(
    val name: String,
    val kind: TerritoryKind,
    /** Which language to read the name in; may be null. */
    val languageTag: String?,
    val misses: Int = 0,
)
