#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the support library AARs' classes on the
# classpath, makes R and the resource package with aapt, and tells Robolectric where they are.
set -euo pipefail
target="$1"
top="$(cd "$(dirname "$0")/.." && pwd)"
extract() { # extract <aar dir> <classes dir>
  mkdir -p "$2" "$target/aars/res"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name="$(basename "$aar" .aar)"
    tmp="$(mktemp -d)"
    unzip -q -o "$aar" classes.jar 'res/*' -d "$tmp" 2>/dev/null || true
    [ -f "$tmp/classes.jar" ] && unzip -q -o "$tmp/classes.jar" -x 'META-INF/*' -d "$2"
    [ -d "$tmp/res" ] && rm -rf "$target/aars/res/$name" && mv "$tmp/res" "$target/aars/res/$name"
    rm -rf "$tmp"
  done
}
extract "$target/aars/main" "$target/classes"
extract "$target/aars/test" "$target/test-libs"
mkdir -p "$target/generated-sources/r"
assets=()
[ -d "$top/src/main/assets" ] && assets=(-A "$top/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -J "$target/generated-sources/r" \
  -M "$top/src/main/AndroidManifest.xml" \
  -S "$top/src/main/res" \
  -S "$(ls -d "$target"/aars/res/recyclerview-v7-*)" \
  -S "$(ls -d "$target"/aars/res/appcompat-v7-*)" \
  -S "$(ls -d "$target"/aars/res/support-compat-*)" \
  --extra-packages android.support.v7.recyclerview:android.support.v7.appcompat:android.support.compat \
  "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$top/src/main/assets
android_custom_package=com.mivorio.dev657132.app837305
PROPS
