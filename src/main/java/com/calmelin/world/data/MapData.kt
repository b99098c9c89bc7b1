/*
 * Decodes a binary map file into features grouped by layer and answers lookups over them. read
 * pulls the whole stream into a byte array and walks it once, front to back, with a private
 * Cursor: a four-byte magic, a version byte, then each layer's index and features. Each feature
 * holds two strings, a colour index, a flag, six scaled coordinates and delta-encoded rings. Every
 * lookup goes through features, which gives an empty list for an absent layer, and scans in stored
 * order.
 */
package com.calmelin.world.data

import com.calmelin.world.model.Feature
import com.calmelin.world.model.Layer
import java.io.InputStream

/**
 * Map features grouped by layer, decoded from the KMAP binary format by [read].
 */
class MapData(private val layers: Map<Layer, List<Feature>>) {
  companion object {
    private const val FORMAT_VERSION = 1

    /**
     * Fixed-point divisor: a stored integer 123456 becomes 12.3456 as a float.
     */
    private const val SCALE = 10000f

    /**
     * Reads big-endian values one after another from a shared offset, so calls must follow the
     * file layout exactly; reading past the end of the array throws
     * ArrayIndexOutOfBoundsException.
     */
    private class Cursor(private val bytes: ByteArray) {
      private var at = 0

      fun u8(): Int {
        val value = this.bytes[this.at++]
        return value.toInt() and 0xff
      }

      fun u16(): Int {
        return (this.u8() shl 8) or this.u8()
      }

      fun i32(): Int {
        return (this.u8()shl 24) or (this.u8() shl 16) or (this.u8() shl 8) or this.u8()
      }

      fun string(): String {
        // The length is one unsigned byte, so a string holds at most 255 UTF-8 bytes.
        val length = this.u8()
        val value = String(this.bytes, this.at, length, Charsets.UTF_8)
        this.at += length
        return value
      }

      /** Zigzag-encoded variable-length integer, 7 bits per byte, low bits first. */
      fun varint(): Int {
        var value = 0
        var shift = 0
        while (true) {
          val byte: Int = this.u8()
          value = value or ((byte and 0x7f) shl shift)
          if ((byte and 0x80) == 0) {
            // Undoes the zigzag mapping: raw 3 gives 1 xor -1 = -2, and raw 4 gives 2.
            return (value ushr 1) xor -(value and 1)
          }
          shift += 7
        }
      }

      fun feature(): Feature {
        val name: String = this.string()
        val extra: String = this.string()
        val colorIndex: Int = this.u8()
        // Any byte other than 1 reads as false.
        val findable: Boolean = this.u8() == 1
        val labelLon: Int = this.i32()
        val labelLat: Int = this.i32()
        val minLon: Int = this.i32()
        val minLat: Int = this.i32()
        val maxLon: Int = this.i32()
        val maxLat: Int = this.i32()
        val ringCount = this.u16()
        val rings = ArrayList<FloatArray>(ringCount)
        for (ring in 0..<ringCount) {
          val points = FloatArray(this.u16() * 2)
          // Each ring's points are deltas starting from (minLon, minLat).
          var px = minLon
          var py = minLat
          var at = 0
          for (i in 0..<points.size / 2) {
            // Deltas accumulate, so with minLon 100000 and deltas 5 then -3 the longitudes are
            // 10.0005 and 10.0002.
            px += this.varint()
            py += this.varint()
            points[at++] = px.toFloat() / SCALE
            points[at++] = py.toFloat() / SCALE
          }
          rings.add(points)
        }
        return Feature(
            name,
            extra,
            colorIndex,
            findable,
            labelLon.toFloat() / SCALE,
            labelLat.toFloat() / SCALE,
            minLon.toFloat() / SCALE,
            minLat.toFloat() / SCALE,
            maxLon.toFloat() / SCALE,
            maxLat.toFloat() / SCALE,
            rings,
        )
      }
    }

    fun read(input: InputStream): MapData {
      val cursor = Cursor(bytes = input.readBytes())

      // Each u8 call advances the cursor, and && stops at the first mismatch, after which require
      // throws IllegalArgumentException.
      require(
          cursor.u8() == 'K'.code &&
              cursor.u8() == 'M'.code &&
              cursor.u8() == 'A'.code &&
              cursor.u8() == 'P'.code
      ) { "Not a KMAP file" }

      val version = cursor.u8()

      require(version == FORMAT_VERSION) {
        ("mapdata.bin is format version $version, this build reads $FORMAT_VERSION" +
            " — re-run tools/build-map-data.mjs")
      }

      val layerCount = cursor.u8()
      val layers = HashMap<Layer, List<Feature>>(layerCount)
      val entries = Layer.entries
      var i = 0
      while (i < layerCount) {
        i++
        val layer: Layer = entries[cursor.u8()]
        val featureCount = cursor.u16()
        val features = ArrayList<Feature>(featureCount)
        var it = 0
        while (it < featureCount) {
          it++
          features.add(cursor.feature())
        }
        layers[layer] = features
      }
      return MapData(layers = layers)
    }
  }

  val countries: List<Feature>
    get() = this.features(layer = Layer.COUNTRY)

  val provinces: List<Feature>
    get() = this.features(layer = Layer.PROVINCE)

  val lakes: List<Feature>
    get() = this.features(layer = Layer.LAKE)

  val marine: List<Feature>
    get() = this.features(layer = Layer.MARINE)

  /**
   * Computed once at construction from the extra values of the province layer, which provincesOf
   * treats as country names.
   */
  val countriesWithProvinces: Set<String> =
      this.provinces.mapTo(HashSet<String>()) { it.extra }

  /**
   * All features on a layer, or an empty list if the layer is absent.
   */
  fun features(layer: Layer): List<Feature> {
    var features = this.layers[layer]
    if (features == null) {
      features = listOf()
    }
    return features
  }

  /**
   * The first feature on a layer that contains the point, or null if none does.
   */
  fun featureAt(layer: Layer, lon: Float, lat: Float): Feature? {
    // Returns the first match in stored order, so where features overlap, the one written earlier
    // wins.
    for (feature in this.features(layer)) {
      if (feature.contains(lon = lon, lat = lat)) {
        return feature
      }
    }
    return null
  }

  /**
   * The provinces whose [Feature.extra] is the given country.
   */
  fun provincesOf(country: String): List<Feature> {
    val provinces = this.provinces
    val destination = ArrayList<Feature>()
    for (feature in provinces) {
      if (feature.extra == country) {
        destination.add(feature)
      }
    }
    return destination
  }

  /**
   * The first feature on a layer with the given name, or null.
   */
  fun find(layer: Layer, name: String): Feature? {
    for (feature in this.features(layer)) {
      if (feature.name == name) {
        return feature
      }
    }
    return null
  }
}
