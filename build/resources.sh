#!/usr/bin/env bash
# Puts the AAR dependencies where javac, kotlinc and Robolectric see them, and has aapt make R:
# each AAR's classes.jar goes into target/classes, and its res/ is linked with the project's.
set -euo pipefail
out=$1
cd "$(dirname "$0")/.."
unpacked=$out/aar-unpacked gen=$out/generated-sources/r
mkdir -p "$unpacked" "$gen" "$out/classes"
res=() pkgs=()
for aar in "$out"/aar/*.aar; do
  dir=$unpacked/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    # this aapt wants <item type="id"> where AARs write the short <id> tag
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)" ?/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
  fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes"
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
