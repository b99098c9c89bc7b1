/*
 * Builds one even-odd Compose Path per feature by projecting each ring's lon/lat pairs to screen
 * coordinates, and keeps it in a map so a feature already seen gets the same Path back.
 */
package com.calmelin.world.ui

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType

import com.calmelin.world.geo.Projection
import com.calmelin.world.model.Feature

internal class PathCache {
    private val paths = HashMap<Feature, Path>()

    fun pathFor(feature: Feature): Path {
        paths[feature]?.let { return it }
        // Even-odd filling lets inner rings cut holes in the outer ones.
        val path = Path().apply { fillType = PathFillType.EvenOdd }
        for (ring in feature.rings) {
            // Each ring is a flat list of lon/lat pairs.
            var i = 0
            while (i < ring.size) {
                val x = Projection.xOf(ring[i])
                val y = Projection.yOf(ring[i + 1])
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                i += 2
            }
            path.close()
        }
        paths[feature] = path
        return path
    }
}
