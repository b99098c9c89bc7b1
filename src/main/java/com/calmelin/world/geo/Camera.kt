package com.calmelin.world.geo

import kotlin.math.min
import kotlin.ranges.coerceIn

/**
 * The view: which part of the world is on screen, and how big it is drawn.
 *
 * The viewport size is a parameter of every operation that depends on it.
 */
data class Camera(val centerX: Float, val centerY: Float, val worldPx: Float) {

    /**
     * Unit coordinates times worldPx give pixels, and the camera center lands in the middle of the
     * viewport.
     */
    fun screenX(lon: Float, viewportWidth: Float) =
        (Projection.xOf(lon) - centerX) * worldPx + viewportWidth / 2f

    fun screenY(lat: Float, viewportHeight: Float) =
        (Projection.yOf(lat) - centerY) * worldPx + viewportHeight / 2f

    fun lonAt(screenX: Float, viewportWidth: Float) =
        Projection.lonAt(centerX + (screenX - viewportWidth / 2f) / worldPx)

    fun latAt(screenY: Float, viewportHeight: Float) =
        Projection.latAt(centerY + (screenY - viewportHeight / 2f) / worldPx)

    /** How many times bigger than the screen width the world is drawn. 1 = edge to edge. */
    fun zoomRatio(viewportWidth: Float) = worldPx / viewportWidth

    /**
     * How much longitude fits across the view.
     *
     * Derived from the ratio rather than measured from the projection, so it does not change
     * as the view moves north or south.
     */
    fun visibleLonSpan(viewportWidth: Float) = 360f / zoomRatio(viewportWidth)

    /**
     * The same camera, kept within the zoom limits and the edges of the world.
     */
    fun constrained(viewportWidth: Float, viewportHeight: Float): Camera {
        // Zoom is held between 0.9 and 120 screen widths, so on a 1000 px screen worldPx ends up
        // within 900..120000.
        val scale = worldPx.coerceIn(viewportWidth * MIN_ZOOM_RATIO, viewportWidth * MAX_ZOOM_RATIO)

        // How much of the world (as a 0..1 fraction) fits in each direction.
        val visibleX = viewportWidth / 2f / scale
        val visibleY = viewportHeight / 2f / scale

        // Center on an axis when the whole world fits along it; otherwise keep its edges on screen.
        val x = if (visibleX >= 0.5f) 0.5f else centerX.coerceIn(visibleX, 1f - visibleX)
        val top = Projection.topY
        val bottom = Projection.bottomY
        // The usable band is bottom - top tall, so half of it is the limit. Past that, the center
        // is kept far enough in that neither edge of the band shows.
        val y = if (visibleY >= (bottom - top) / 2f) (top + bottom) / 2f
                else centerY.coerceIn(top + visibleY, bottom - visibleY)
        return Camera(x, y, scale)
    }

    companion object {
        /** How far out the camera may pull, as a multiple of the screen width. */
        const val MIN_ZOOM_RATIO = 0.9f

        /** How far in it may go, as a multiple of the screen width. */
        const val MAX_ZOOM_RATIO = 120f

        /** Whole world, fitted. */
        fun wholeWorld(viewportWidth: Float, viewportHeight: Float): Camera {
            // The smaller of the width and the height per band wins, so the whole band fits both
            // across and down.
            val fit = min(viewportWidth, viewportHeight / (Projection.bottomY - Projection.topY))
            return Camera(0.5f, (Projection.topY + Projection.bottomY) / 2f, fit)
        }
    }
}
