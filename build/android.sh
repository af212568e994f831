#!/usr/bin/env bash
# The Android steps that Maven has no plugin for, run by the pom at generate-sources:
# - the AARs that Maven copied to target/aar are unpacked, and their classes (classes.jar, libs/*.jar) go to target/classes, on every class path;
# - Debian's aapt makes the R classes (the app's and each library package's) and the resources apk
#   that Robolectric reads, from the variant's overlay, src/main/res and the AARs' res/.
# Usage: build/android.sh FRAMEWORK_RES_APK [OVERLAY_RES_DIR]
set -euo pipefail
framework=$1
overlay=${2:-}
t=target
mkdir -p "$t/classes" "$t/generated-sources/r"
res=()
packages=()
for file in "$t"/aar/*.aar; do
  aar=${file%.aar}/
  [[ -d $aar ]] || python3 -m zipfile -e "$file" "$aar"
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [[ -f $jar ]] && python3 -m zipfile -e "$jar" "$t/classes"
  done
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)
  case $package in
    # the old support library's res clashes with appcompat's attributes: its R comes from the rest
    android.support.*) ;;
    *) [[ -d "$aar"res ]] && res+=(-S "$aar"res) ;;
  esac
  # the first commit holds androidx.viewpager's R with its own ids
  [[ $package == androidx.viewpager ]] || packages+=("$package")
done
rm -rf "$t/classes/META-INF/MANIFEST.MF"
overlay_res=()
[[ -n $overlay ]] && overlay_res=(-S "$overlay")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$framework" \
  "${overlay_res[@]}" -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.apk"
