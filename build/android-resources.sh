#!/usr/bin/env bash
# Run by Maven (generate-sources) after the aars are copied into target/aars: unpacks them, puts each aar's
# classes on the classpath (target/classes), makes R for the app and every library package and the
# binary resource apk with Debian's aapt, and tells Robolectric where the app's manifest, resources
# and assets are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for file in "$target"/aars/*.aar; do
    aar=${file%.aar}
    [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -x 'META-INF/*' -d "$target/classes"
    [ -d "$aar/res" ] && res_args+=(-S "$aar/res")
    if [ -s "$aar/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" ${extra:+--extra-packages "$extra"} \
    -F "$target/soundfocus.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/soundfocus.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=nl.q42.soundfocus
EOF
