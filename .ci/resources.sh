#!/bin/bash
# Build step (generate-sources): unpacks the AARs and runs Debian's aapt, which writes R.java and the
# resource apk that Robolectric reads. Arguments: build dir, generated-sources dir, framework-res.apk.
set -e
build=$1 gen=$2 framework=$3
mkdir -p "$gen" "$build/classes" "$build/test-classes/com/android/tools"
for a in drag-sort-listview monitor; do
  rm -rf "$build/aar/$a" && mkdir -p "$build/aar/$a"
  (cd "$build/aar/$a" && jar xf "../$a.aar")
done
(cd "$build/classes" && jar xf "$build/aar/drag-sort-listview/classes.jar" com)
(cd "$build/test-classes" && jar xf "$build/aar/monitor/classes.jar" androidx)
cd "$(dirname "$0")/.."
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res -S stubs/res \
  -S "$build/aar/drag-sort-listview/res" --extra-packages com.mobeta.android.dslv:com.mikepenz.materialdrawer \
  -I "$framework" -F "$build/resources.ap_"
printf "android_resource_apk=%s\nandroid_merged_manifest=%s\n" "$build/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > "$build/test-classes/com/android/tools/test_config.properties"
