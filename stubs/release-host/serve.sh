#!/usr/bin/env bash
# Stand-in for Kids Map's release host: serves this folder (latest.json and the APK it names) on
# localhost, where the app's update_feed_url points. Without an APK of its own here, it offers the
# app's package as built by Maven (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")"
[ -f kids-map-1.1.apk ] || cp ../../target/resources.ap_ kids-map-1.1.apk
exec python3 -m http.server "${1:-8765}" --bind localhost
