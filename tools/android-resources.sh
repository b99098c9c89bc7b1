#!/usr/bin/env bash
# Android's part of the Maven build (run by exec-maven-plugin in generate-sources).
# Unpacks the libraries that maven-dependency-plugin copied to target/aar/{main,test} onto the
# class path (target/classes, target/test-classes), compiles the app's and the AARs' resources
# with aapt into target/resources.ap_, compiles the R classes, and points Robolectric at the APK.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-x" "$t/gen"
mkdir -p "$t/aar-x" "$t/gen" "$t/classes" "$t/test-classes/com/android/tools"
res=() pkgs=()
for scope in main test; do
  out=$t/classes
  [ $scope = test ] && out=$t/test-classes
  for f in "$t/aar/$scope"/*; do
    case $f in
      *.jar) unzip -qo "$f" -d "$out" ;;
      *.aar)
        d=$t/aar-x/$(basename "$f" .aar)
        unzip -qo "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
        if [ $scope = main ] && [ -s "$d/R.txt" ]; then
          pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        fi
        if [ $scope = main ] && [ -d "$d/res" ]; then
          # aapt 1 with the API 29 framework reads neither the short <id/> nor API 31's android:lStar.
          find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
          res+=(-S "$d/res")
        fi ;;
    esac
  done
  rm -rf "$out/module-info.class" "$out/META-INF/versions"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
  "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$t/gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name '*.java')
echo "android_resource_apk=$PWD/$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
