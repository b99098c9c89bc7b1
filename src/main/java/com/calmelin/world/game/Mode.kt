package com.calmelin.world.game

/** How the map behaves: free exploring, or "find the country" play. */
enum class Mode { EXPLORE, FIND }
