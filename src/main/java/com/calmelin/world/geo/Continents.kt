package com.calmelin.world.geo

/**
 * The seven continents, as a named zoom level.
 *
 * Each continent is a name with a place to put its label.
 */
object Continents {

    data class Continent(val name: String, val labelLon: Float, val labelLat: Float)

    val all: List<Continent> = listOf(
        Continent("Africa",        20f,   3f),
        Continent("Asia",          92f,  44f),
        Continent("Europe",        17f,  52f),
        Continent("North America", -100f, 46f),
        Continent("South America", -60f, -14f),
        Continent("Oceania",       134f, -24f),
        Continent("Antarctica",    20f,  -78f),
    )

    /**
     * The match is exact and case-sensitive, and an unknown name gives null.
     */
    fun byName(name: String) = all.firstOrNull { it.name == name }

    /**
     * The names are distinct, so the set holds all seven.
     */
    val names: Set<String> = all.map { it.name }.toSet()
}
