// Builds the map that Kids Map ships, src/main/assets/mapdata.bin, from Natural Earth GeoJSON.
//
//   node tools/build-map-data.mjs <folder of Natural Earth GeoJSON> [output file]
//
// The output is the KMAP format that MapData.read decodes: "KMAP", the format version, the layer
// count, then each layer as its Layer ordinal, its feature count and its features.
import fs from 'node:fs';
import path from 'node:path';
import { fileURLToPath } from 'node:url';
import polylabel from 'polylabel';

const FORMAT_VERSION = 1;
/** Coordinates are stored in 1/10000 degree. */
const SCALE = 10000;
/** Layer ordinals, as in model/Layer.kt. */
const Layer = { COUNTRY: 0, PROVINCE: 1, LAKE: 2, MARINE: 3 };
/** Countries smaller than this (km²) are too small for a child to find. */
const FINDABLE_KM2 = 10000;
const OPEN_OCEAN = 'Seven seas (open ocean)';
/** Abbreviations in Natural Earth's names, as a child should read and hear them. */
const WORDS = { 'L.': 'Lake', 'O.': 'Lake', 'Res.': 'Reservoir', 'Rés.': 'Reservoir', 'Ft.': 'Fort' };

const [folder, out = path.join(path.dirname(fileURLToPath(import.meta.url)), '../src/main/assets/mapdata.bin')] =
  process.argv.slice(2);
if (!folder) {
  console.error('usage: node tools/build-map-data.mjs <folder of Natural Earth GeoJSON> [output file]');
  process.exit(2);
}

const read = (file) => JSON.parse(fs.readFileSync(path.join(folder, file), 'utf8')).features;

/** The polygons of a geometry, each a list of rings of [lon, lat]. */
const polygonsOf = (geometry) =>
  geometry.type === 'Polygon' ? [geometry.coordinates] : geometry.type === 'MultiPolygon' ? geometry.coordinates : [];

/** No all-capital names, no double spaces, no abbreviations. */
function tidy(name) {
  let words = name.trim().split(/\s+/).map((word) => WORDS[word] ?? word);
  if (name === name.toUpperCase()) {
    words = words.map((word, i) => {
      const lower = word.toLowerCase();
      return i > 0 && ['of', 'and', 'the'].includes(lower) ? lower : lower[0].toUpperCase() + lower.slice(1);
    });
  }
  return words.join(' ');
}

/** A ring's area in km², near enough for telling small countries from big ones. */
function ringKm2(ring) {
  let twice = 0;
  let lat = 0;
  for (let i = 0; i < ring.length; i++) {
    const [x1, y1] = ring[i];
    const [x2, y2] = ring[(i + 1) % ring.length];
    twice += x1 * y2 - x2 * y1;
    lat += y1;
  }
  return Math.abs(twice / 2) * 111.32 * 111.32 * Math.cos((lat / ring.length) * Math.PI / 180);
}

const polygonKm2 = ([outer, ...holes]) => holes.reduce((area, hole) => area - ringKm2(hole), ringKm2(outer));

/** A point well inside the geometry's largest polygon, for its label. */
function labelPoint(polygons) {
  const largest = polygons.reduce((a, b) => (polygonKm2(b) > polygonKm2(a) ? b : a));
  return polylabel(largest, 0.01);
}

class Writer {
  bytes = [];
  u8(value) { this.bytes.push(value & 0xff); }
  u16(value) { this.u8(value >> 8); this.u8(value); }
  i32(value) { this.u16(value >>> 16); this.u16(value); }
  string(text) {
    const bytes = Buffer.from(text, 'utf8').subarray(0, 255);
    this.u8(bytes.length);
    bytes.forEach((b) => this.u8(b));
  }
  /** Zigzag, then 7 bits per byte, low bits first. */
  varint(value) {
    let zigzag = ((value << 1) ^ (value >> 31)) >>> 0;
    while (zigzag >= 0x80) {
      this.u8((zigzag & 0x7f) | 0x80);
      zigzag >>>= 7;
    }
    this.u8(zigzag);
  }
}

/**
 * One feature, as MapData's Cursor.feature() reads it: name, extra, colour index, findable flag,
 * label lon/lat, min lon/lat, max lon/lat, then the rings, each as point deltas from (min lon, min lat).
 */
function writeFeature(w, { name, extra = '', color = 0, findable = true, label, polygons }) {
  const rings = polygons.flat().map((ring) => {
    const points = ring.map(([lon, lat]) => [Math.round(lon * SCALE), Math.round(lat * SCALE)]);
    const [first, last] = [points[0], points[points.length - 1]];
    if (points.length > 1 && first[0] === last[0] && first[1] === last[1]) points.pop();
    return points.filter((p, i) => i === 0 || p[0] !== points[i - 1][0] || p[1] !== points[i - 1][1]);
  });
  const lons = rings.flat().map((p) => p[0]);
  const lats = rings.flat().map((p) => p[1]);
  const [minLon, minLat] = [Math.min(...lons), Math.min(...lats)];
  w.string(name);
  w.string(extra);
  w.u8(color);
  w.u8(findable ? 1 : 0);
  const labelAt = label.map((degrees) => Math.round(degrees * SCALE));
  for (const value of [...labelAt, minLon, minLat, Math.max(...lons), Math.max(...lats)]) w.i32(value);
  w.u16(rings.length);
  for (const ring of rings) {
    w.u16(ring.length);
    let [x, y] = [minLon, minLat];
    for (const [px, py] of ring) {
      w.varint(px - x);
      w.varint(py - y);
      [x, y] = [px, py];
    }
  }
}

const countries = read('ne_50m_admin_0_countries.geojson');
const countryByCode = new Map(countries.map((c) => [c.properties.ADM0_A3, tidy(c.properties.NAME_LONG)]));
/** Lakes and seas: the named ones, labelled inside their largest part. */
const water = (features) => features
  .filter((f) => f.properties.name && polygonsOf(f.geometry).length)
  .map(({ properties: p, geometry }) => {
    const polygons = polygonsOf(geometry);
    return { name: tidy(p.name), label: labelPoint(polygons), polygons };
  });

const layers = [
  [Layer.COUNTRY, countries.map(({ properties: p, geometry }) => {
    const polygons = polygonsOf(geometry);
    return {
      name: tidy(p.NAME_LONG),
      extra: p.CONTINENT === OPEN_OCEAN ? '' : p.CONTINENT,
      color: p.MAPCOLOR7 - 1,
      findable: polygons.reduce((km2, polygon) => km2 + polygonKm2(polygon), 0) >= FINDABLE_KM2,
      label: labelPoint(polygons),
      polygons,
    };
  })],
  [Layer.PROVINCE, [...read('ne_50m_admin_1_states_provinces.geojson'), ...read('ne_10m_admin_1_states_provinces.geojson')]
    .map(({ properties: p, geometry }) => ({
      name: tidy(p.name),
      extra: countryByCode.get(p.adm0_a3) ?? '',
      label: [p.longitude, p.latitude],
      polygons: polygonsOf(geometry),
    }))],
  [Layer.LAKE, water(read('ne_50m_lakes.geojson'))],
  [Layer.MARINE, water(read('ne_50m_geography_marine_polys.geojson'))],
];

const w = new Writer();
'KMAP'.split('').forEach((c) => w.u8(c.charCodeAt(0)));
w.u8(FORMAT_VERSION);
w.u8(layers.length);
for (const [layer, features] of layers) {
  w.u8(layer);
  w.u16(features.length);
  features.forEach((feature) => writeFeature(w, feature));
}
fs.mkdirSync(path.dirname(out), { recursive: true });
fs.writeFileSync(out, Buffer.from(w.bytes));
console.log(`wrote ${out}: ${layers.map(([l, f]) => `${Object.keys(Layer)[l]} ${f.length}`).join(', ')}`);
