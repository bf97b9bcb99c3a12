#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): puts the classes of the AARs that
# Maven copied into target/aars on the class path, makes R with Debian's aapt from src/main/res and
# the AARs' resources, and builds the native engine stand-in stubs/aidplay with gcc.
set -euo pipefail
base="$1"
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk
work="$target/aar-work"
rm -rf "$work" && mkdir -p "$work" "$target/classes" "$target/test-aar-classes" "$target/generated-sources/r" "$target/native"

unpack_classes() { # aar, destination
  local tmp="$work/$(basename "$1" .aar)"
  mkdir -p "$tmp" && (cd "$tmp" && jar xf "$1")
  for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$2" && jar xf "$j"); fi
  done
}

packages=()
res_args=()
for aar in "$target"/aars/*.aar; do
  unpack_classes "$aar" "$target/classes"
  name=$(basename "$aar" .aar)
  pkg=$(grep -o 'package="[^"]*"' "$work/$name/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  packages+=("$pkg")
  # support-compat 28's attrs clash with androidx core's; its R still resolves from core's names.
  if [ -d "$work/$name/res" ] && [ "$name" != "support-compat-28.0.0" ]; then
    # aapt v1 does not know the <id name="x"/> shorthand.
    find "$work/$name/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$work/$name/res")
  fi
done
for aar in "$target"/test-aars/*.aar; do
  if [ -f "$aar" ]; then unpack_classes "$aar" "$target/test-aar-classes"; fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" \
  -I "$framework" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

java_home="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$target/native/libaidplay.so" "$base/stubs/aidplay/aidplay.c" -lm
