#!/usr/bin/env bash
# Compiles the app's resources with aapt 1 (run by Maven in generate-sources): unpacks each AAR,
# puts its classes where javac and surefire see them, generates the libraries' R classes and
# writes the resource table and the config that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
rm -rf "$target/aars" "$target/gen"
mkdir -p "$target/aars" "$target/gen" "$target/classes" "$target/test-classes/com/android/tools" "$target/assets"

res_dirs=(-S src/main/res)
packages=()
for aar in "$target"/aar/*.aar; do
    dir=$target/aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "$target"/aar-test/*.aar; do
    unzip -p "$aar" classes.jar > "$target/aars/test.jar"
    unzip -qo "$target/aars/test.jar" -d "$target/test-classes" -x 'META-INF/*'
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_dirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_" -J "$target/gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The committed src/main/java/com/app/clutchaura/R.java is the app's R.
rm "$target/gen/com/app/clutchaura/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.app.clutchaura
PROPS
