package com.calmelin.world.model

/**
 * Everything identified at one point: its continent and the territory found at each of the
 * other levels. Any level the point isn't inside stays null.
 */
data class Place(
    val continent: String?,
    val country: Feature?,
    val province: Feature?,
    val lake: Feature?,
    val ocean: Feature?,
) {
    /**
     * Province is left out, so a point with only a province still counts as empty.
     */
    val isEmpty: Boolean get() = continent == null && country == null && lake == null && ocean == null

    /** The name identified at [kind]'s level, or null if this tap wasn't inside one there. */
    fun nameOf(kind: TerritoryKind): String? = when (kind) {
        TerritoryKind.CONTINENT -> continent
        TerritoryKind.COUNTRY -> country?.name
        TerritoryKind.PROVINCE -> province?.name
        TerritoryKind.LAKE -> lake?.name
        TerritoryKind.OCEAN -> ocean?.name
    }
}
