package com.calmelin.world.model

/**
 * One named territory with its display data and the polygon geometry that backs hit-testing.
 * [rings] are the polygon's rings, each stored as a flat FloatArray of interleaved lon,lat
 * pairs.
 */
class Feature(
    val name: String,
    val extra: String,
    val colorIndex: Int,
    val findable: Boolean,
    val labelLon: Float,
    val labelLat: Float,
    val minLon: Float,
    val minLat: Float,
    val maxLon: Float,
    val maxLat: Float,
    val rings: List<FloatArray>  // each ring is (lon0, lat0, lon1, lat1, ...)
) {
    fun boundsContain(lon: Float, lat: Float): Boolean =
        lon >= minLon && lon <= maxLon && lat >= minLat && lat <= maxLat

    /** Even-odd (crossing-number) point-in-polygon across every ring at once, so holes cut. */
    fun contains(lon: Float, lat: Float): Boolean {
        // The cheap bounding-box reject skips the ring walk for most points.
        if (!boundsContain(lon, lat)) return false
        var inside = false
        for (ring in rings) {
            // Start from the last vertex so the closing edge back to the first vertex is also
            // tested.
            var x1 = ring[ring.size - 2]
            var y1 = ring[ring.size - 1]
            var i = 0
            while (i < ring.size) {
                val x2 = ring[i]
                val y2 = ring[i + 1]
                // The half-open test counts a vertex exactly on lat once. It also ensures y1 !=
                // y2, so the division below never divides by zero.
                if ((y2 > lat) != (y1 > lat)) {
                    val xCross = (x1 - x2) * (lat - y2) / (y1 - y2) + x2
                    if (lon < xCross) inside = !inside
                }
                // Advance the edge one vertex pair.
                x1 = x2; y1 = y2
                i += 2
            }
        }
        return inside
    }

    val spanLon: Float get() = maxLon - minLon
    val spanLat: Float get() = maxLat - minLat
}
