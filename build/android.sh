#!/usr/bin/env bash
# Android build step that Maven has no plugin for: unpacks the AARs that Maven copied to
# target/aar, puts their classes on the class paths, links the app's and the libraries' resources
# with aapt into R classes and a resource apk, and writes the config Robolectric reads. Robolectric's
# own AARs go to test-aar, on the test class path only (kept out of test-classes, where Surefire
# would take their Test* classes for tests).
# Usage: android.sh <build dir> <project dir> <framework-res.apk>
set -euo pipefail
out=$1 base=$2 framework=$3
apk=$out/resources.ap_
if [ -f "$apk" ] && [ -z "$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" "$base/build" -newer "$apk")" ]; then
  exit 0
fi
rm -rf "$out/aar-x" "$out/r-src"
mkdir -p "$out/aar-x" "$out/classes" "$out/test-aar" "$out/r-src"
res=() packages=() assets=()
for aar in "$out"/aar/*/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/aar-x/$name
  unzip -q -o "$aar" -d "$dir"
  case $name in
    monitor|espresso-idling-resource) classes=$out/test-aar; test=1 ;;
    *) classes=$out/classes; test=0 ;;
  esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
  done
  [ $test = 1 ] && continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
  [ -d "$dir/assets" ] && assets+=(-A "$dir/assets")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res[@]}" "${assets[@]}" --extra-packages "$extra" \
  -J "$out/r-src" -F "$apk.tmp"
find "$out/r-src" -name R.java > "$out/r-sources.txt"
javac -J-Xmx4g -nowarn -encoding UTF-8 --release 17 -d "$out/classes" @"$out/r-sources.txt"
mkdir -p "$out/test-aar/com/android/tools"
cat > "$out/test-aar/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$apk
android_custom_package=com.comic.trim
CONF
mv "$apk.tmp" "$apk"
