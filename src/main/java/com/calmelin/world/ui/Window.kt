package com.calmelin.world.ui

import com.calmelin.world.model.Feature

/** Lon/lat bounds; [intersects] tests them against a feature's bounding box. */
internal data class Window(val minLon: Float, val minLat: Float, val maxLon: Float, val maxLat: Float) {
    /**
     * Inclusive comparisons, so boxes that only touch at an edge count as intersecting.
     */
    fun intersects(f: Feature): Boolean =
        f.maxLon >= minLon && f.minLon <= maxLon && f.maxLat >= minLat && f.minLat <= maxLat
}
