#!/usr/bin/env bash
# Unpacks the AARs (classes.jar and libs/*.jar) where the compiler and Surefire see them, and makes
# R classes and the resource apk with aapt from src/main/res and the AARs' own res/.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aar/res $T/generated-sources/r
unpack() { # aar, classes dir
  local name; name=$(basename "$1" .aar)
  local dir=$T/aar/res/$name
  [ -e "$dir/.done" ] && return 0
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$1" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml R.txt -d "$dir" 2>/dev/null || true
  # Debian's aapt predates the <id name=".."/> shorthand: write it as the <item type="id"> it stands for.
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} + 2>/dev/null || true
  # Framework attributes newer than the API 29 framework-res.apk (android:lStar) are dropped from the AARs' res.
  grep -rlE 'android:lStar' "$dir/res" 2>/dev/null | xargs -r sed -i -E 's#<attr name="android:lStar"[[:space:]]*/>##g; s#android:lStar="[^"]*"##g' || true
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -e "$j" ]; then unzip -q -o "$j" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' -d "$2" 2>/dev/null || true; fi
  done
  touch "$dir/.done"
}
for a in $T/aar/main/*.aar; do unpack "$a" $T/classes; done
for a in $T/aar/test/*.aar; do
  if [ ! -e "$T/aar/main/$(basename "$a")" ]; then unpack "$a" $T/test-classes; fi
done

# Robolectric reads the manifest from the resource apk: the app's manifest (with the Compose test host activity, as the ui-test-manifest AAR adds it) and the apk.
mkdir -p $T/test-manifest
sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/></application>#' \
  src/main/AndroidManifest.xml > $T/test-manifest/AndroidManifest.xml
# Resources: the app's, then each main AAR's (their R classes come out under their own packages).
args=(-S src/main/res)
pkgs=()
for a in $T/aar/main/*.aar; do
  dir=$T/aar/res/$(basename "$a" .aar)
  [ -s "$dir/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
  if [ -d "$dir/res" ]; then args+=(-S "$dir/res"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -J $T/generated-sources/r -M $T/test-manifest/AndroidManifest.xml \
  "${args[@]}" -I $FW --extra-packages "$extra" -F $T/app.ap_

# Robolectric's test config.
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$T/test-manifest/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=com.dallevan.app
PROPS
