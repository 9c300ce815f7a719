#!/usr/bin/env bash
# Runs in Maven's generate-sources phase: unpacks the AARs that copy-dependencies put under
# target/aar, links their res/ with the app's through Debian's aapt, writes R for the app and for
# every library package, and writes the config Robolectric reads.
set -euo pipefail
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-unpacked $T/generated-sources/aapt $T/generated-res
mkdir -p $T/aar-unpacked $T/classes $T/test-classes $T/generated-sources/aapt $T/generated-res/values
res_args=()
for kind in main test; do
  for aar in $T/aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aar-unpacked/$(basename "$aar" .aar)
    mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    out=$T/classes; [ $kind = test ] && out=$T/test-classes
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/versions/*' 2>/dev/null || true
    for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$out"; done
    if [ $kind = main ] && [ -d "$d/res" ]; then
      # aapt 1 does not know <id name=".."/> nor format on android: attrs inside a styleable
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
      res_args+=(-S "$d/res")
    fi
  done
done
# aapt 1 refuses @id/x before the @+id/x that makes it: declare every @id/ name up front
ids=$(grep -rhoE '@id/[A-Za-z0-9_]+' src/main/res $T/aar-unpacked/*/res/layout* 2>/dev/null | sed 's#@id/##' | sort -u || true)
{
  echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  for i in $ids; do echo "<item type=\"id\" name=\"$i\"/>"; done
  echo '</resources>'
} > $T/generated-res/values/ids.xml
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S src/main/res -S $T/generated-res "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" --custom-package com.spacemushrooms.stickery --output-text-symbols $T \
  -J $T/generated-sources/aapt -F $T/resources.ap_
python3 build/library-r.py $T/R.txt $T/aar-unpacked $T/generated-sources/aapt
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.spacemushrooms.stickery
PROPS
