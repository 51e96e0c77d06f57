#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks every AAR that Maven copied and puts its classes into
# target/classes, then builds R.java (for the app and for each library that has resources) and the
# resource APK with Debian's aapt, and tells Robolectric where the manifest, resources and assets are.
set -euo pipefail
base=$1
target=$2
cd "$target"
mkdir -p classes generated-sources/r test-classes/com/android/tools

res_args=()
packages=()
for file in aar/*.aar; do
  dir=${file%.aar}
  if [ "$file" -nt "$dir" ]; then
    rm -rf "$dir"
    unzip -qo "$file" 'classes.jar' 'AndroidManifest.xml' 'R.txt' 'res/*' -d "$dir" 2>/dev/null || true
    # Debian's aapt predates the <id> tag; write those ids in the older <item type="id"> form.
    if [ -d "$dir/res/values" ]; then
      sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' "$dir"/res/values/*.xml
    fi
    # The framework it links against (API 29) has no android:lStar (API 31); leave that attribute out.
    grep -rl 'android:lStar' "$dir/res" 2>/dev/null | xargs -r sed -i -e 's#<attr name="android:lStar"/>##g' -e 's# android:lStar="[^"]*"##g' || true
  fi
  if [ -f "$dir/classes.jar" ]; then
    unzip -qo "$dir/classes.jar" -d classes -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ] && [ -f "$dir/AndroidManifest.xml" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# Test-only AARs (those not among the app's) put their classes on the test class path alone.
for file in aar-test/*.aar; do
  [ -f "aar/${file#aar-test/}" ] && continue
  unzip -qo "$file" 'classes.jar' -d "${file%.aar}" || true
  if [ -f "${file%.aar}/classes.jar" ]; then
    unzip -qo "${file%.aar}/classes.jar" -d test-classes -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r \
  -F resources.ap_ \
  --extra-packages "$extra"

cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.example.gotcha_k3
PROPS
