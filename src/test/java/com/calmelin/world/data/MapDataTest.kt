package com.calmelin.world.data

import com.calmelin.world.model.Layer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** tools/build-map-data.mjs writes what MapData.read decodes; the shipped map has the world in it. */
class MapDataTest {
    @get:Rule
    val folder = TemporaryFolder()

    /** A GeoJSON square from (lon, lat), size degrees wide, with an optional square hole. */
    private fun square(lon: Double, lat: Double, size: Double, hole: String = ""): String {
        val ring = "[[$lon,$lat],[${lon + size},$lat],[${lon + size},${lat + size}],[$lon,${lat + size}],[$lon,$lat]]"
        return """{"type":"Polygon","coordinates":[$ring$hole]}"""
    }

    private fun write(file: String, vararg features: String) {
        val json = features.joinToString(",") { """{"type":"Feature",$it}""" }
        File(folder.root, file).writeText("""{"type":"FeatureCollection","features":[$json]}""")
    }

    @Test
    fun toolWritesWhatMapDataReads() {
        val hole = ",[[4,4],[6,4],[6,6],[4,6],[4,4]]"
        write(
            "ne_50m_admin_0_countries.geojson",
            """"properties":{"NAME_LONG":"Squareland","ADM0_A3":"SQL","CONTINENT":"Europe","MAPCOLOR7":3},"geometry":${square(0.0, 0.0, 10.0, hole)}""",
            """"properties":{"NAME_LONG":"Dot","ADM0_A3":"DOT","CONTINENT":"Seven seas (open ocean)","MAPCOLOR7":1},"geometry":${square(20.0, 0.0, 0.01)}""",
        )
        write(
            "ne_50m_admin_1_states_provinces.geojson",
            """"properties":{"name":"North Square","adm0_a3":"SQL","latitude":8,"longitude":5},"geometry":${square(0.0, 6.0, 4.0)}""",
        )
        write("ne_10m_admin_1_states_provinces.geojson")
        write(
            "ne_50m_lakes.geojson",
            """"properties":{"name":"L. Squarewater"},"geometry":${square(4.0, 4.0, 2.0)}""",
            """"properties":{"name":null},"geometry":${square(30.0, 30.0, 1.0)}""",
        )
        write(
            "ne_50m_geography_marine_polys.geojson",
            """"properties":{"name":"NORTH  SQUARE OCEAN"},"geometry":${square(-20.0, -20.0, 15.0)}""",
        )
        val out = File(folder.root, "mapdata.bin")
        val tool = ProcessBuilder("node", "tools/build-map-data.mjs", folder.root.path, out.path).redirectErrorStream(true).start()
        val said = tool.inputStream.bufferedReader().readText()
        assertEquals(said, 0, tool.waitFor())
        val map = out.inputStream().use { MapData.read(it) }

        val country = map.featureAt(Layer.COUNTRY, 2f, 2f)!!
        assertEquals("Squareland" to "Europe", country.name to country.extra)
        assertEquals(2, country.colorIndex)
        assertTrue(country.findable)
        // The lake is a hole in the country: there the country is not, the lake is.
        assertNull(map.featureAt(Layer.COUNTRY, 5f, 5f))
        assertEquals("Lake Squarewater", map.featureAt(Layer.LAKE, 5f, 5f)!!.name)
        assertEquals(1, map.lakes.size)

        val dot = map.find(Layer.COUNTRY, "Dot")!!
        assertFalse(dot.findable)
        assertEquals("", dot.extra)

        assertEquals(setOf("Squareland"), map.countriesWithProvinces)
        val province = map.provincesOf("Squareland").single()
        assertEquals("North Square", province.name)
        assertEquals(5f to 8f, province.labelLon to province.labelLat)
        assertTrue(province.contains(1f, 9f))
        assertFalse(province.contains(1f, 5f))

        assertEquals("North Square Ocean", map.featureAt(Layer.MARINE, -10f, -10f)!!.name)
    }

    @Test
    fun shippedMapHasTheWorld() {
        val map = File("src/main/assets/mapdata.bin").inputStream().use { MapData.read(it) }
        val france = map.featureAt(Layer.COUNTRY, 2.35f, 48.85f)!! // Paris
        assertEquals("France" to "Europe", france.name to france.extra)
        assertTrue(france.findable)
        val serbia = map.featureAt(Layer.COUNTRY, 20.46f, 44.82f)!! // Belgrade
        assertEquals("Serbia", serbia.name)
        assertEquals("Grad Beograd", map.provincesOf("Serbia").single { it.contains(20.46f, 44.82f) }.name)
        assertTrue(setOf("Bosnia and Herzegovina", "Serbia", "Croatia", "Brazil").all { it in map.countriesWithProvinces })
        assertNull(map.featureAt(Layer.COUNTRY, -150f, 20f))
        assertEquals("North Pacific Ocean", map.featureAt(Layer.MARINE, -150f, 20f)!!.name)
        assertTrue(map.lakes.none { it.name.isEmpty() || it.name.contains("L.") })
    }
}
