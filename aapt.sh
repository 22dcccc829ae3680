#!/usr/bin/env bash
# Generates R for the app and each library package with Debian's aapt, packs the resources for
# Robolectric and writes the test config that points Robolectric at them.
# Arguments: the folder of unpacked AARs (android-libs/pom.xml), the build's target folder.
set -euo pipefail
aars=$1
target=$2
base=$(cd "$(dirname "$0")" && pwd)
manifest=$base/src/main/AndroidManifest.xml
args=(-S "$base/src/main/res")
packages=()
for aar in "$aars"/*/; do
    [ -d "$aar/res" ] && args+=(-S "$aar/res")
    [ -f "$aar/AndroidManifest.xml" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$target/generated-sources/r" "$target/test-config/com/android/tools"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -M "$manifest" "${args[@]}" --auto-add-overlay --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=org.dorrivo.relichunter
PROPS
