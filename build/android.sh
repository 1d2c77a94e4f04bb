#!/usr/bin/env bash
# The Android steps Maven has no plug-in for, run in generate-sources: puts the unpacked AARs'
# classes on the class paths, compiles the resources with Debian's aapt (one R class per library
# package), copies the sources to compile into target/src and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
T=$top/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/src" "$T/gen"
mkdir -p "$T/src" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools"

# Each AAR: classes onto the class path, resources and package name for aapt.
res=()
pkgs=()
for a in "$T"/aar/*.aar "$T"/aar-test/*.aar; do
  [ -f "$a" ] || continue
  case "$a" in */aar-test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  d=${a%.aar}
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # This aapt rejects <id name="x"/>; the same id as an item it takes.
    find "$d/res" -name '*.xml' -path '*values*' -exec \
      sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done

# This aapt (Android 10) knows no specialUse service type: it gets a copy without it.
sed 's/ *android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
# The default ignore pattern less ".*": the hidden-id model's vocab asset is a dot-file.
aapt package -f -m --non-constant-id --auto-add-overlay \
  --ignore-assets '!.svn:!.git:!.ds_store:!*.scc:<dir>_*:!CVS:!thumbs.db:!picasa.ini:!*~' \
  -M "$T/AndroidManifest.xml" -S src/main/res "${res[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" -J "$T/gen" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app's own R class is the committed one.
rm "$T/gen/com/solvadex/voiceboard/R.java"

cp -r src/main/java/. "$T/gen/." "$T/src/"
[ -d stubs ] && cp -r stubs/. "$T/src/"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$top/src/main/assets
android_custom_package=com.solvadex.voiceboard
CONF
