#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class path and links
# their resources with the app's into resources.ap_ and R classes (what the Android Gradle plugin does).
# Usage: android-resources.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1; framework=$2; app=$(cd "$(dirname "$0")/.." && pwd)
cd "$target"
mkdir -p aar res-flat classes generated-sources/r
for f in aar-files/*.aar; do
  n=$(basename "$f" .aar)
  [ -d "aar/$n" ] && continue
  unzip -qo "$f" -d "aar/$n"
  # core-splashscreen's values-v31 names API 31 attributes that framework-res (API 29) lacks.
  rm -rf "aar/$n/res/values-v31"
  for j in "aar/$n/classes.jar" aar/"$n"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d classes; fi
  done
  # The old support libraries' resources clash with androidx appcompat's: their R classes point at androidx's.
  case $n in com.android.support.*) continue ;; esac
  if [ -d "aar/$n/res" ]; then aapt2 compile --dir "aar/$n/res" -o "res-flat/$n.zip"; fi
done
# The app's resources again only when they or the manifest changed since the last link.
if [ -f resources.ap_ ] && [ -z "$(find "$app/src/main/res" "$app/src/main/AndroidManifest.xml" -newer resources.ap_ -print -quit)" ]; then
  exit 0
fi
aapt2 compile --dir "$app/src/main/res" -o app-res.zip
packages=$(grep -ho 'package="[^"]*"' aar/*/AndroidManifest.xml | cut -d'"' -f2 | sort -u | tr '\n' ':')
overlays=()
for z in res-flat/*.zip; do overlays+=(-R "$z"); done
aapt2 link -o resources.ap_ -I "$framework" --manifest "$app/src/main/AndroidManifest.xml" \
  --java generated-sources/r --auto-add-overlay \
  --extra-packages "${packages}com.pelrivo.breakingpush:com.pelrivo.media" "${overlays[@]}" -R app-res.zip
