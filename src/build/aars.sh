#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, compiles their resources with the app's by
# Debian's aapt (v1), and puts their classes and the library R classes where Maven finds them.
# Usage: bash src/build/aars.sh <framework-res.apk>
set -euo pipefail
framework=$1
target=target
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$target/classes"
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # aapt v1 knows neither the short <id name=…/> tag nor the API 31 attribute android:lStar.
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
        res_args+=(-S "$dir/res")
    fi
done

# --custom-package names a library package, so no second R is made for the app's own package.
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --max-res-version 29 \
    -M src/main/AndroidManifest.xml -I "$framework" -A src/main/assets -S src/main/res "${res_args[@]}" \
    -J "$gen" --custom-package org.apache.cordova --extra-packages "$extra" -F "$target/resources.ap_"

echo "android_resource_apk=$(cd "$target" && pwd)/resources.ap_" \
    > "$target/classes/com/android/tools/test_config.properties"
