#!/bin/bash
# Shell step run by exec-maven-plugin in generate-sources (after dependency:copy-dependencies):
#  1. explode every AAR, put its classes.jar (+ libs/*.jar) classes into target/classes (main)
#     or target/test-classes (test-only AARs, e.g. androidx.test:monitor needed by Robolectric)
#  2. aapt-package app res + all library res against API-29 framework-res.apk -> R.java (+ extra packages) and resources apk
#  3. write com/android/tools/test_config.properties for Robolectric (binary resources mode)
set -euo pipefail
B=${1:-$(pwd)}            # project basedir
T=$B/target
FW=/usr/share/android-framework-res/framework-res.apk
EXP=$T/aar-exploded
rm -rf "$EXP" "$T/generated-sources/aapt"
mkdir -p "$EXP" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt"

explode() { # $1=aar $2=dest classes dir
  local aar=$1 out=$2 d
  d=$EXP/$(basename "$aar" .aar)
  mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out"
  if [ -d "$d/libs" ]; then for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out"; done; fi
  rm -f "$out/META-INF/MANIFEST.MF" "$out/module-info.class" "$out"/META-INF/versions/*/module-info.class
  # aapt (v1) does not know the aapt2-only <id name=".."/> tag: rewrite to <item type="id" .../>
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  fi
  return 0
}

RES_ARGS=(); PKGS=()
for aar in "$T"/aars/main/*.aar; do
  explode "$aar" "$T/classes"
  d=$EXP/$(basename "$aar" .aar)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PKGS+=("$pkg")
done
for aar in "$T"/aars/test/*.aar; do
  [ -f "$T/aars/main/$(basename "$aar")" ] && continue
  explode "$aar" "$T/test-classes"
done

# the API 29 framework-res does not know the API 34 service type specialUse: aapt gets the manifest without it
mkdir -p "$T/aapt-manifest"
sed -E 's/ *android:foregroundServiceType="[^"]*"//' "$B/src/main/AndroidManifest.xml" > "$T/aapt-manifest/AndroidManifest.xml"

EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
echo "aapt extra packages: $EXTRA"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/aapt-manifest/AndroidManifest.xml" \
  -S "$B/src/main/res" "${RES_ARGS[@]}" \
  -I "$FW" \
  -J "$T/generated-sources/aapt" \
  --extra-packages "$EXTRA" \
  -F "$T/resources.ap_"

APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$B/src/main/AndroidManifest.xml" | head -1)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "build-res.sh done"
