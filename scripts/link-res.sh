#!/bin/bash
# Build step (pom.xml, generate-sources): unpacks each AAR, puts its classes on the class path, links
# src/main/res with the AARs' res/ through Debian's aapt, and tells Robolectric where the result is.
set -e
cd "$(dirname "$0")/.."
t=$PWD/target
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(); pkgs=()
for aar in "$t"/aar/*.aar; do
  d=${aar%.aar}
  if [ ! -d "$d" ]; then
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  fi
  [ -d "$d/res" ] || continue
  # aapt 1 reads <item type="id" name="x"/>, not <id name="x"/>, refuses a format given again to
  # a framework attribute (constraintlayout's android:alpha), and takes an id that a layout names
  # before defining it only as @+id (material's time picker)
  grep -rlE '<id name=|<attr format="[^"]*" name="android:' "$d/res" | xargs -r sed -i -E \
    -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g'
  grep -rl '"@id/' "$d"/res/layout* 2>/dev/null | xargs -r sed -i 's#"@id/#"@+id/#g'
  res+=(-S "$d/res")
  pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -I "$t"/aapt/android-all-*.jar -J "$t/generated-sources/r" -F "$t/app.ap_"
# src/main/java/top/fiss/app/R.java is the project's own; aapt's copy of it is dropped
rm -f "$t/generated-sources/r/top/fiss/app/R.java"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=top.fiss.app\n' \
  "$t/app.ap_" "$PWD/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
