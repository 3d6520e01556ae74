#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars, puts their classes into target/classes
# and runs aapt (v1) over the app's and the AARs' resources: R classes and target/resources.ap_.
set -euo pipefail
FRAMEWORK_RES="$1"
cd target
rm -rf aar-x && mkdir -p aar-x classes generated-sources/r
for aar in aars/*/*.aar; do
  name=$(basename "$aar" .aar)
  mkdir -p "aar-x/$name" && unzip -qo "$aar" -d "aar-x/$name"
  if [ -f "aar-x/$name/classes.jar" ]; then unzip -qo "aar-x/$name/classes.jar" -d classes -x 'META-INF/*'; fi
done
# aapt v1 knows no <id name=.../> of aapt2
find aar-x -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
res=() pkgs=()
for d in aar-x/*; do
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
done
assets=()
if [ -d ../src/main/assets ]; then assets=(-A ../src/main/assets); fi
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" \
  -S ../src/main/res "${res[@]}" "${assets[@]}" --extra-packages "$extra" \
  -J generated-sources/r -F resources.ap_
