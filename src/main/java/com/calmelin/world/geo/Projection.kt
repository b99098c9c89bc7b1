package com.calmelin.world.geo

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.tan
import kotlin.ranges.coerceIn

/**
 * Mercator projection, kept in unit coordinates so that drawing is just
 * `(x * width, y * height)`.
 */
object Projection {
    /** Latitudes are clamped to this, since Mercator goes to infinity at the poles. */
    const val LAT_LIMIT = 84f

    fun xOf(lon: Float): Float = (lon + 180f) / 360f

    fun yOf(lat: Float): Float {
        val clamped = lat.coerceIn(-LAT_LIMIT, LAT_LIMIT)
        val rad = clamped * PI.toFloat() / 180f
        val merc = ln(tan(rad / 2f + PI.toFloat() / 4f))
        // Dividing by 2π gives y the same scale as x. The equator lands at 0.5, and north gets
        // smaller y.
        return 0.5f - merc / (2f * PI.toFloat())
    }

    fun lonAt(x: Float): Float = x * 360f - 180f

    /**
     * Inverse of yOf, without clamping, so y outside topY..bottomY maps beyond 84 degrees.
     */
    fun latAt(y: Float): Float {
        val merc = (0.5f - y) * 2f * PI.toFloat()
        val rad = atan(exp(merc)) * 2f - PI.toFloat() / 2f
        return rad * 180f / PI.toFloat()
    }

    /**
     * The plane is 1.0 wide but does not reach the poles, so its usable height runs
     * from [topY] to [bottomY]. Centring must happen in *this* space.
     */
    val topY: Float = yOf(LAT_LIMIT)
    /**
     * North has the smaller y, so topY < bottomY.
     */
    val bottomY: Float = yOf(-LAT_LIMIT)
}
