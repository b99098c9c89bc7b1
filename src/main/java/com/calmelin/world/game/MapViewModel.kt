/*
 * Holds the state of an interactive world map with two modes: exploring, where a tapped point's
 * name is spoken, and a find game, where each tap is checked against a spoken target. Map data
 * loads once on the IO dispatcher, and until both it and a viewport size exist, taps and target
 * picks do nothing. The view reports its size through onViewportChanged, which seeds and re-clamps
 * the camera, and setCamera keeps the zoom level in step with the camera. A tap passes through
 * resolve, announcementFor and highlightFor into the announced and highlight flows, then goes
 * either to speech or to judge. A bounded queue of recently asked names keeps targets from
 * repeating too soon.
 */
package com.calmelin.world.game

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calmelin.world.data.MapData
import com.calmelin.world.geo.Camera
import com.calmelin.world.geo.Continents
import com.calmelin.world.geo.Projection
import com.calmelin.world.geo.ZoomLevel
import com.calmelin.world.model.Feature
import com.calmelin.world.model.Layer
import com.calmelin.world.model.Place
import com.calmelin.world.model.Territory
import com.calmelin.world.model.TerritoryKind
import com.calmelin.world.speech.Speaker
import kotlin.collections.ArrayDeque
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * As an AndroidViewModel it outlives activity recreation, so the camera, mode and target survive a
 * rotation, and onCleared shuts the speaker down.
 */
class MapViewModel(app: Application) : AndroidViewModel(app) {

    internal val speaker = Speaker(app)

    private val _data = MutableStateFlow<MapData?>(null)
    val data: StateFlow<MapData?> = _data.asStateFlow()

    private val _camera = MutableStateFlow<Camera?>(null)
    val camera: StateFlow<Camera?> = _camera.asStateFlow()

    private val _announced = MutableStateFlow<Territory?>(null)
    val announced: StateFlow<Territory?> = _announced.asStateFlow()

    private val _highlight = MutableStateFlow<Highlight?>(null)
    val highlight: StateFlow<Highlight?> = _highlight.asStateFlow()

    private val _mode = MutableStateFlow(Mode.EXPLORE)
    val mode: StateFlow<Mode> = _mode.asStateFlow()

    private val _target = MutableStateFlow<FindTarget?>(null)
    val target: StateFlow<FindTarget?> = _target.asStateFlow()

    /**
     * True while a correct find is being celebrated; onTap ignores every tap until the celebration
     * coroutine or stopFind clears it.
     */
    private val _justFound = MutableStateFlow(false)
    val justFound: StateFlow<Boolean> = _justFound.asStateFlow()

    val speaking: StateFlow<Boolean>
        get() = speaker.speaking

    /**
     * Starts at CONTINENT and is recomputed only by setCamera, so it always matches the latest
     * camera once one exists.
     */
    private val _level = MutableStateFlow(ZoomLevel.CONTINENT)
    val level: StateFlow<ZoomLevel> = _level.asStateFlow()

    /** Recently asked names, so targets aren't repeated too soon. */
    private val asked = ArrayDeque<String>()

    /**
     * Both stay zero until the first positive size arrives; setCamera and resetCamera return early
     * while the width is zero.
     */
    private var viewportW = 0f
    private var viewportH = 0f

    init {
        viewModelScope.launch {
            // MapDataLoader(app) is passed as the block that withContext runs on the IO
            // dispatcher, and data stays null until it returns.
            _data.value = withContext(Dispatchers.IO, MapDataLoader(app))
        }
    }

    fun onViewportChanged(width: Float, height: Float) {
        // A zero or negative size is ignored, so the stored viewport never becomes zero again
        // after the first valid size.
        if (width <= 0f || height <= 0f) return
        val resized = width != viewportW || height != viewportH
        viewportW = width
        viewportH = height
        val current = _camera.value
        // The first valid size creates a whole-world camera; reporting the same size again while a
        // camera exists changes nothing.
        if (current == null) {
            setCamera(Camera.wholeWorld(width, height))
        } else if (resized) {
            // Re-run clamping so a rotation can't strand us in a void.
            setCamera(current)
        }
    }

    fun setCamera(camera: Camera) {
        // Only the width is checked because onViewportChanged always sets both dimensions together
        // and only when both are positive.
        if (viewportW <= 0f) return
        val constrained = camera.constrained(viewportW, viewportH)
        _camera.value = constrained
        // The level is derived from the clamped camera, not from the requested one, so a zoom that
        // gets clamped also clamps the level.
        _level.value = ZoomLevel.forRatio(constrained.zoomRatio(viewportW))
    }

    /**
     * Builds a [Place] for a point. The lake layer is only consulted when the
     * zoom ratio is at least [ZoomLevel.LAKES_FROM_RATIO].
     */
    private fun resolve(map: MapData, lon: Float, lat: Float, zoomRatio: Float): Place {
        val lake = if (zoomRatio >= ZoomLevel.LAKES_FROM_RATIO) map.featureAt(Layer.LAKE, lon, lat) else null
        val country = map.featureAt(Layer.COUNTRY, lon, lat)
        // Provinces are searched only for countries listed in countriesWithProvinces, and the
        // first province that contains the point wins.
        val province = if (country != null && country.name in map.countriesWithProvinces) {
            map.provincesOf(country.name).firstOrNull { it.contains(lon, lat) }
        } else {
            null
        }
        // The ocean is only looked up where neither a country nor a lake was hit.
        val ocean = if (country == null && lake == null) {
            map.featureAt(Layer.MARINE, lon, lat)
        } else {
            null
        }
        // The continent comes from the country's extra field, and an empty value becomes null, so
        // a point with no country, or one with an empty extra, has no continent.
        return Place(
            continent = country?.extra?.ifEmpty { null },
            country = country,
            province = province,
            lake = lake,
            ocean = ocean,
        )
    }

    /**
     * What to say for [place] at [level]. Lakes and oceans come first; otherwise
     * the more zoomed out, the broader the answer.
     */
    private fun announcementFor(place: Place, level: ZoomLevel): Territory? {
        // Because oceans are looked up only where there is no lake and no country, lake and ocean
        // are never both set, but a lake does take precedence over a country that contains the
        // same point.
        place.lake?.let { return Territory(it.name, TerritoryKind.LAKE, "", null) }
        place.ocean?.let { return Territory(it.name, TerritoryKind.OCEAN, "", null) }
        // A point with no lake, ocean or country gives null, and onTap then stops without changing
        // anything.
        val country = place.country ?: return null
        return when (level) {
            // If the country's extra is empty, the country's own name is announced even at
            // continent zoom.
            ZoomLevel.CONTINENT -> place.continent
                ?.let { Territory(it, TerritoryKind.CONTINENT, "", null) }
                ?: Territory(country.name, TerritoryKind.COUNTRY, place.continent.orEmpty(), null)

            ZoomLevel.COUNTRY -> Territory(
                country.name, TerritoryKind.COUNTRY, place.continent.orEmpty(), null,
            )

            // A province inside Brazil, for example, carries "pt-BR" from voiceFor; a point in a
            // country without provinces falls back to the country.
            ZoomLevel.PROVINCE -> place.province
                ?.let { Territory(it.name, TerritoryKind.PROVINCE, country.name, voiceFor(country.name)) }
                ?: Territory(country.name, TerritoryKind.COUNTRY, place.continent.orEmpty(), null)
        }
    }

    /** Speech language tag for countries whose place names get a regional voice. */
    private fun voiceFor(country: String): String? = when (country) {
        "Bosnia and Herzegovina" -> "bs-BA"
        "Serbia" -> "sr-RS"
        "Croatia" -> "hr-HR"
        "Brazil" -> "pt-BR"
        else -> null
    }

    private fun highlightFor(map: MapData, place: Place, territory: Territory): Highlight? =
        when (territory.kind) {
            TerritoryKind.CONTINENT -> {
                // Every country whose extra equals the continent name is highlighted as one group;
                // there is no highlight if none matches or if Continents has no label position for
                // that name.
                val countries = map.countries.filter { it.extra == territory.name }
                val label = Continents.byName(territory.name)
                if (countries.isEmpty() || label == null) {
                    null
                } else {
                    Highlight(
                        features = countries,
                        labelName = territory.name,
                        labelLon = label.labelLon,
                        labelLat = label.labelLat,
                        grouped = true,
                    )
                }
            }

            TerritoryKind.COUNTRY -> place.country?.let {
                Highlight(listOf(it), it.name, it.labelLon, it.labelLat)
            }

            TerritoryKind.PROVINCE -> place.province?.let {
                Highlight(listOf(it), it.name, it.labelLon, it.labelLat)
            }

            TerritoryKind.LAKE -> place.lake?.let {
                Highlight(listOf(it), it.name, it.labelLon, it.labelLat)
            }

            // Oceans never get a highlight, so tapping an ocean clears any earlier one.
            TerritoryKind.OCEAN -> null
        }

    fun onTap(lon: Float, lat: Float) {
        val map = _data.value ?: return
        val camera = _camera.value ?: return
        // No accidental change while a find is being celebrated.
        if (_justFound.value) return

        // The raw zoom ratio decides whether lakes are considered, while the stored level decides
        // how broad the announcement is.
        val place = resolve(map, lon, lat, camera.zoomRatio(viewportW))
        val territory = announcementFor(place, _level.value) ?: return
        // Both flows are updated before judging, so a wrong tap still shows and names what was
        // tapped.
        _announced.value = territory
        _highlight.value = highlightFor(map, place, territory)

        // In find mode the tapped name is not spoken here; judge decides what the player hears.
        if (_mode.value == Mode.FIND) {
            judge(place, territory)
        } else {
            speaker.speak(territory.name, territory.languageTag)
        }
    }

    private fun judge(place: Place, announcement: Territory) {
        val target = _target.value ?: return
        // The target's kind chooses which of the place's names is compared, independent of what
        // was announced for the tap.
        if (place.nameOf(target.kind) == target.name) {
            // This is set before the coroutine starts, so taps are blocked for at least 350 + 1800
            // = 2150 ms.
            _justFound.value = true
            speaker.chime()
            // Celebrate by naming the target, then ask the next question.
            viewModelScope.launch {
                delay(350)
                speaker.speak("Yes! ${target.name}", target.languageTag)
                delay(1800)
                _justFound.value = false
                nextTarget()
            }
        } else {
            // Misses accumulate on a copy of the target, so the target flow emits again with each
            // wrong tap.
            _target.value = target.copy(misses = target.misses + 1)
            speaker.nudge()
            viewModelScope.launch(block = TryAgainPrompt(announcement, this))
        }
    }

    fun startFind() {
        _mode.value = Mode.FIND
        _announced.value = null
        _highlight.value = null
        // Clearing the memory lets a new game ask names used in earlier games.
        asked.clear()
        nextTarget()
    }

    fun stopFind() {
        _mode.value = Mode.EXPLORE
        _target.value = null
        // Clearing this here re-enables taps even if a celebration was still running.
        _justFound.value = false
        _announced.value = null
        _highlight.value = null
    }

    fun repeatQuestion() {
        val t = _target.value ?: return
        speaker.speak("Can you find ${t.name}?", t.languageTag)
    }

    private fun nextTarget() {
        val map = _data.value ?: return
        val pick = pickTarget(map) ?: return
        // When a 13th name is added, the oldest is dropped, so at most RECENT_MEMORY names are
        // excluded at a time.
        asked.addLast(pick.name)
        if (asked.size > RECENT_MEMORY) asked.removeFirst()
        _target.value = pick
        // Clearing the last tap's result keeps an old answer from showing next to the new
        // question.
        _highlight.value = null
        _announced.value = null
        viewModelScope.launch {
            delay(300)
            speaker.speak("Can you find ${pick.name}?", pick.languageTag)
        }
    }

    /**
     * Picks the next round's target for the current zoom level: any continent,
     * a country (preferring ones on screen), or a visible province of the
     * country under the screen centre, falling back to a country.
     */
    private fun pickTarget(map: MapData): FindTarget? = when (_level.value) {
        // A continent is chosen uniformly from those not recently asked; if all were asked
        // recently, null keeps the previous target and nothing is spoken.
        ZoomLevel.CONTINENT -> Continents.all
            .map { FindTarget(it.name, TerritoryKind.CONTINENT, null) }
            .filterNot { it.name in asked }
            .randomOrNull()

        ZoomLevel.COUNTRY -> pickCountry(map)

        ZoomLevel.PROVINCE -> pickProvince(map) ?: pickCountry(map)
    }

    /** Whether a territory's box overlaps the screen at the current camera. */
    private fun isVisible(feature: Feature): Boolean {
        // Without a camera every feature counts as visible.
        val c = _camera.value ?: return true
        // Dividing screen pixels by worldPx converts half the viewport into world units; for
        // example, 1080 px at worldPx 2 gives halfX 540 / 2 = 270.
        val halfX = viewportW / 2f / c.worldPx
        val halfY = viewportH / 2f / c.worldPx
        val minLon = Projection.lonAt(c.centerX - halfX)
        val maxLon = Projection.lonAt(c.centerX + halfX)
        // The top screen edge, centerY minus halfY, is treated as the northern bound, so y grows
        // southward.
        val maxLat = Projection.latAt(c.centerY - halfY)
        val minLat = Projection.latAt(c.centerY + halfY)
        // This is a bounding-box overlap test, so a feature that is only partly on screen, or
        // whose box merely touches the screen, counts as visible.
        return feature.maxLon >= minLon && feature.minLon <= maxLon &&
            feature.maxLat >= minLat && feature.minLat <= maxLat
    }

    private fun pickCountry(map: MapData): FindTarget? {
        // Findable, unasked countries on screen are preferred; otherwise any findable, unasked
        // country is used; if none is left, the result is null.
        val candidates = map.countries
            .filter { it.findable && it.name !in asked && isVisible(it) }
            .ifEmpty { map.countries.filter { it.findable && it.name !in asked } }
            .ifEmpty { return null }
        // Of two random picks, keep the larger one.
        val first = candidates[Random.nextInt(candidates.size)]
        val second = candidates[Random.nextInt(candidates.size)]
        // Sizes are compared by their bounding span products: spans of 10×5 = 50 beat 4×4 = 16.
        // This biases picks toward large countries, and both draws may land on the same country.
        val chosen = if (first.spanLon * first.spanLat >= second.spanLon * second.spanLat) {
            first
        } else {
            second
        }
        return FindTarget(chosen.name, TerritoryKind.COUNTRY, null)
    }

    private fun pickProvince(map: MapData): FindTarget? {
        val camera = _camera.value ?: return null
        // The country under the screen centre decides which provinces are candidates; if the
        // centre is over no country, or that country has no provinces, the result is null and
        // pickTarget falls back to a country.
        val centerLon = Projection.lonAt(camera.centerX)
        val centerLat = Projection.latAt(camera.centerY)
        val country = map.featureAt(Layer.COUNTRY, centerLon, centerLat) ?: return null
        if (country.name !in map.countriesWithProvinces) return null
        val candidates = map.provincesOf(country.name)
            .filter { it.name !in asked && isVisible(it) }
            .ifEmpty { return null }
        // A province is chosen uniformly among the visible, unasked ones, and it carries its
        // country's regional voice.
        val chosen = candidates[Random.nextInt(candidates.size)]
        return FindTarget(chosen.name, TerritoryKind.PROVINCE, voiceFor(country.name))
    }

    fun repeatAnnouncement() {
        val t = _announced.value ?: return
        speaker.speak(t.name, t.languageTag)
    }

    fun resetCamera() {
        // Before the first viewport size this does nothing; it clears the shown answer but leaves
        // the mode and target unchanged.
        if (viewportW <= 0f) return
        setCamera(Camera.wholeWorld(viewportW, viewportH))
        _announced.value = null
        _highlight.value = null
    }

    override fun onCleared() {
        // The speaker is shut down before the base class finishes clearing.
        speaker.shutdown()
        super.onCleared()
    }

    private companion object {
        const val RECENT_MEMORY = 12
    }
}
