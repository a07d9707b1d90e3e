#!/usr/bin/env bash
# Build step (called by pom.xml): puts the unpacked AARs' classes into target/classes, packages the
# app's and the AARs' resources with aapt against framework-res.apk ($1), compiles the AARs' R classes
# and tells Robolectric where the packaged resources and the manifest are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/gen-r $T/test-classes/com/android/tools
res=() pkgs=()
for a in $T/aar/*.aar; do
  d=$T/aar/$(basename "$a" .aar)/
  rm -rf "$d" && unzip -qqo "$a" classes.jar 'libs/*' 'res/*' AndroidManifest.xml -d "$d" >/dev/null 2>&1 || true
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && { unzip -qqo "$j" -x 'META-INF/MANIFEST.MF' -d $T/classes 2>/dev/null || true; }
  done
  if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then
    # Debian's aapt knows ids only as <item type="id">, and its framework-res (API 29) has no lStar.
    find "$d"res -name '*.xml' -path '*values*' -exec sed -i -e 's/<id name="\([^"]*\)"/<item type="id" name="\1"/g' \
      -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$d"res)
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I "$1" -J $T/gen-r -F $T/resources.ap_ --extra-packages "$extra"
rm -f $T/gen-r/com/example/crm/R.java
javac -nowarn -d $T/classes $(find $T/gen-r -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.example.crm
PROPS
