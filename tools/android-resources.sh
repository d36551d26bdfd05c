#!/usr/bin/env bash
# Build step (called by Maven in generate-sources): unpacks the AAR dependencies so that their
# classes are on the class paths, links the app's res/ with theirs through Debian's aapt into
# target/resources.ap_ and R.java, and writes the config that tells Robolectric where they are.
set -euo pipefail
target=$1; gen=$2
base=$(cd "$target/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen" "$target/aar"
res_args=(); packages=()
for aar in "$target"/aars/test/*.aar; do
  name=$(basename "$aar" .aar); dir="$target/aar/$name"
  if [ -e "$target/aars/main/$name.aar" ]; then scope=main; out="$target/classes"; else scope=test; out="$target/test-classes"; fi
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
  fi
  if [ "$scope" = main ] && [ -d "$dir/res/values" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.calrelia.milmaagents
PROPS
