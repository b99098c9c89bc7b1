package com.calmelin.world.model

/** The kind of territory: a whole continent, a country, a province, a lake/island, or an ocean/sea. */
enum class TerritoryKind { CONTINENT, COUNTRY, PROVINCE, LAKE, OCEAN }
