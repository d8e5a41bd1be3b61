#!/usr/bin/env bash
# Prepares what Maven can't: unpacks the support library's AARs (copied to target/aars by the
# dependency plugin), puts their classes.jar on the class path (target/classes), and has Debian's
# aapt make R for the app and for each AAR with resources, plus the resource apk that Robolectric
# reads through com/android/tools/test_config.properties.
set -euo pipefail
base=$1; target=$base/target
aars=$target/aars; gen=$target/generated-sources/r
mkdir -p "$base/src/main/assets" "$target/classes" "$gen" "$target/test-config/com/android/tools"
res=(-S "$base/src/main/res"); packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && unzip -q -o "$lib" -d "$target/classes"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -M "$base/src/main/AndroidManifest.xml" "${res[@]}" --auto-add-overlay \
  ${extra:+--extra-packages "$extra"} -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/resources.ap_"
cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.mivorio.dev130378.app230055
PROPS
