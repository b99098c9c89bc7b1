package com.calmelin.world.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp
import com.calmelin.world.data.MapData
import com.calmelin.world.game.Highlight
import com.calmelin.world.geo.Camera
import com.calmelin.world.geo.ZoomLevel
import com.calmelin.world.ui.theme.MapColors

private val labelStyle = TextStyle(
    color = MapColors.label,
    fontSize = 22.sp,
    fontWeight = FontWeight.Bold,
    shadow = Shadow(color = MapColors.border, blurRadius = 8f),
)

/**
 * The map itself: countries filled by colour with their borders, the provinces and lakes once
 * zoomed in far enough, and the [highlight] with its label. Drag pans and pinch zooms (the new
 * [Camera] goes to [onCameraChange]); a tap goes to [onTap] as lon/lat.
 */
@Composable
fun MapCanvas(
    data: MapData,
    camera: Camera,
    highlight: Highlight?,
    onCameraChange: (Camera) -> Unit,
    onTap: (lon: Float, lat: Float) -> Unit,
) {
    val paths = remember(data) { PathCache() }
    val textMeasurer = rememberTextMeasurer()
    // The camera shown, or the one a gesture last asked for, ahead of the next recomposition.
    val view = remember { mutableStateOf(camera) }.apply { value = camera }

    Canvas(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(onCameraChange) {
                detectTransformGestures { centroid, pan, zoom, _ ->
                    val c = view.value
                    val halfW = size.width / 2f
                    val halfH = size.height / 2f
                    // The spot under the fingers stays under them as they move and spread.
                    val worldPx = c.worldPx * zoom
                    val x = c.centerX + (centroid.x - pan.x - halfW) / c.worldPx - (centroid.x - halfW) / worldPx
                    val y = c.centerY + (centroid.y - pan.y - halfH) / c.worldPx - (centroid.y - halfH) / worldPx
                    view.value = Camera(x, y, worldPx).constrained(size.width.toFloat(), size.height.toFloat())
                    onCameraChange(view.value)
                }
            }
            .pointerInput(onTap) {
                detectTapGestures { at ->
                    val c = view.value
                    onTap(c.lonAt(at.x, size.width.toFloat()), c.latAt(at.y, size.height.toFloat()))
                }
            },
    ) {
        val w = size.width
        val h = size.height
        val ratio = camera.zoomRatio(w)
        val window = Window(camera.lonAt(0f, w), camera.latAt(h, h), camera.lonAt(w, w), camera.latAt(0f, h))
        // Paths are in unit coordinates: one screen pixel is this wide in them.
        val hairline = 1f / camera.worldPx

        withTransform({
            translate(w / 2f - camera.centerX * camera.worldPx, h / 2f - camera.centerY * camera.worldPx)
            scale(camera.worldPx, camera.worldPx, pivot = Offset.Zero)
        }) {
            for (country in data.countries) {
                if (!window.intersects(country)) continue
                val path = paths.pathFor(country)
                drawPath(path, MapColors.land[country.colorIndex % MapColors.land.size])
                drawPath(path, MapColors.border, style = Stroke(hairline))
            }
            if (ZoomLevel.forRatio(ratio) == ZoomLevel.PROVINCE) {
                for (province in data.provinces) {
                    if (window.intersects(province)) {
                        drawPath(paths.pathFor(province), MapColors.provinceBorder, style = Stroke(hairline))
                    }
                }
            }
            if (ratio >= ZoomLevel.LAKES_FROM_RATIO) {
                for (lake in data.lakes) {
                    if (window.intersects(lake)) drawPath(paths.pathFor(lake), MapColors.ocean)
                }
            }
            highlight?.let {
                for (feature in it.features) {
                    val path = paths.pathFor(feature)
                    drawPath(path, MapColors.highlight)
                    // A group (a whole continent) reads as one shape: no outlines between its members.
                    if (!it.grouped) drawPath(path, MapColors.label, style = Stroke(2f * hairline))
                }
            }
        }

        highlight?.let {
            val label = textMeasurer.measure(it.labelName, labelStyle)
            drawText(
                label,
                topLeft = Offset(
                    camera.screenX(it.labelLon, w) - label.size.width / 2f,
                    camera.screenY(it.labelLat, h) - label.size.height / 2f,
                ),
            )
        }
    }
}
