#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml), after the AARs are copied to <target>/aars/{main,test}.
# Puts the AARs' classes on the class path, links the app's and the AARs' resources with Debian's
# aapt (which also writes R for the app and every androidx package), and tells Robolectric where
# the manifest and the linked resources are.
set -euo pipefail
target=$1
project=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aars/unpacked" "$target/generated-sources/r"
mkdir -p "$target/aars/unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$target/android" "$target/generated-sources/r"

res=()
packages=()
# $1: a folder of .aar files; $2: where their classes go
unpack() {
    for aar in "$1"/*.aar; do
        [ -f "$aar" ] || continue
        dir=$target/aars/unpacked/$(basename "$aar" .aar)
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
        done
        if [ -d "$dir/res" ]; then
            # aapt (v1) does not know aapt2's <id name="x"/> tag
            find "$dir/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' {} +
            res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
}
unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-classes"

aapt package -f -m --auto-add-overlay -M "$project/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$project/src/main/res" "${res[@]}" \
    -J "$target/generated-sources/r" -F "$target/android/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$project/src/main/AndroidManifest.xml
android_resource_apk=$target/android/resources.ap_
android_custom_package=com.ats.kxvideoplayer
EOF
