#!/usr/bin/env bash
# The Android build's resource step, run by Maven (generate-sources) with Debian's aapt.
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, their res to aapt.
# Links the app's, the AARs' and Capacitor's res into target/azamat.apk (with the assets), writes the
# libraries' R classes to target/generated-sources/r and Robolectric's test_config.properties.
# Usage: bash aapt.sh CAPACITOR_SRC_MAIN
set -euo pipefail
cap=$1
t=$PWD/target
rm -rf "$t/aar-x" "$t/generated-sources/r" "$t/assets"
mkdir -p "$t/aar-x" "$t/assets" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(-S src/main/res)
packages=()
for aar in "$t"/aar/*.aar; do
    dir=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$t/classes"
    if [ -d "$dir/res" ]; then
        # aapt 1 knows no <id> tag
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name=("[^"]*")( */>|>[^<]*</id>)#<item type="id" name=\1/>#g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
res+=(-S "$cap/res")
cp -r src/main/assets/. "$cap/assets/." "$t/assets/"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$t/assets" \
    -F "$t/azamat.apk" -m -J "$t/generated-sources/r" \
    --custom-package com.getcapacitor.android --extra-packages "$extra"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/azamat.apk
android_custom_package=ru.torteria.azamat
EOF
