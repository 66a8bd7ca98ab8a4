#!/bin/bash
# Resource step of the Maven build (exec-maven-plugin, generate-sources): unpacks the AARs that
# copy-dependencies put in target/aar, puts their classes into target/classes, and compiles the
# app's and the AARs' resources with Debian's aapt into R (target/generated-sources/r) and
# target/stopwatch.ap_, which Robolectric loads through test_config.properties.
set -e
cd "$(dirname "$0")"
T="$PWD/target"
rm -rf "$T/aar-x"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=()
pkgs=()
for aar in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then
    unzip -qo "$d/classes.jar" -d "$T/classes"
  fi
  if [ -d "$d/res" ]; then
    # aapt 10 reads <id name="x"/> in a values file as an error; it takes the <item> form.
    grep -rl '<id name=' "$d/res" | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/stopwatch.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$T/stopwatch.ap_" \
  "$PWD/src/main/AndroidManifest.xml" > "$T/test-classes/com/android/tools/test_config.properties"
