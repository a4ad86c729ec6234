#!/usr/bin/env bash
# Links the app's resources with every unpacked AAR's resources through Debian's aapt (Android 10 framework):
# writes R.java for the app package, com.norvenia.stickers, com.norvenia.photolab and each AAR's own package,
# the linked resources (.ap_, with src/main/assets) and Robolectric's test_config.properties that points at them.
set -euo pipefail
src=$1      # the project's src/main (AndroidManifest.xml, res/, assets/)
aars=$2     # android-libs/target/aars
target=$3   # this module's target/
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "missing $framework: apt-get install aapt android-framework-res" >&2; exit 1; }
res_args=(-S "$src/res")
packages=com.norvenia.stickers:com.norvenia.photolab
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$src/AndroidManifest.xml" "${res_args[@]}" \
  -A "$src/assets" -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$packages"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$src/AndroidManifest.xml
android_custom_package=com.norvenia.aiportraits
PROPS
