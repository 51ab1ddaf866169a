#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR libraries that dependency:copy-dependencies
# left in target/aars, puts their classes into target/classes (Maven puts no AAR on a class path),
# compiles the app's and the libraries' resources with Debian's aapt into target/resources.ap_, writes
# R for miratec.pipi and every library package, and tells Robolectric where the result is.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-config/com/android/tools"

RES=(-S src/main/res)
PKGS=()
for AAR in "$T"/aars/*.aar; do
    D=$T/aar/$(basename "$AAR" .aar)
    unzip -q -o "$AAR" -d "$D"
    for JAR in "$D"/classes.jar "$D"/libs/*.jar; do
        [ -f "$JAR" ] && unzip -q -o "$JAR" -d "$T/classes" -x 'META-INF/*'
    done
    if [ -d "$D/res" ] && [ -n "$(ls -A "$D/res")" ]; then
        RES+=(-S "$D/res")
        PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$D/AndroidManifest.xml" | head -n 1)")
    fi
done

EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay \
    -J "$T/generated-sources/r" \
    -M src/main/AndroidManifest.xml \
    "${RES[@]}" -A src/main/assets \
    --custom-package miratec.pipi --extra-packages "$EXTRA" \
    -I "$FRAMEWORK" -F "$T/resources.ap_"

cat > "$T/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=miratec.pipi
PROPS
