#!/usr/bin/env bash
# Android resource step of the Maven build (run by exec-maven-plugin in generate-sources):
# unpacks the AAR dependencies onto the class path, compiles their resources and the app's with
# Debian's aapt2, links them against the API 29 framework into target/hat.apk, writes R classes
# for the app and for every library package whose classes refer to their R, and tells
# Robolectric where the linked resources are.
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aar" "$target/flat" "$target/classes" "$target/generated-sources/r"

flats=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ]; then
        aapt2 compile --dir "$dir/res" -o "$target/flat/$name.flat.zip"
        flats+=(-R "$target/flat/$name.flat.zip")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -f "$dir/classes.jar" ] && unzip -p "$dir/classes.jar" | grep -a "${package//.//}/R\\$" > /dev/null; then
        packages+=("$package")
    fi
done

aapt2 compile --dir src/main/res -o "$target/flat/app.flat.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$framework" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
    "${flats[@]}" -R "$target/flat/app.flat.zip" \
    --java "$target/generated-sources/r" --extra-packages "$extra" -o "$target/hat.apk"

mkdir -p "$target/classes/com/android/tools"
echo "android_resource_apk=$target/hat.apk" > "$target/classes/com/android/tools/test_config.properties"
