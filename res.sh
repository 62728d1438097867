#!/usr/bin/env bash
# Resources for the build: the AARs' classes onto the class path, aapt2 links the app's and the
# AARs' res/ against Debian's framework-res.apk into R.java and the resource APK Robolectric reads.
set -euo pipefail
T="$PWD/target"
rm -rf "$T/flat" "$T/generated-sources/r"; mkdir -p "$T/flat" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
kniznice=() balicky=()
for subor in "$T"/aar/*.aar; do
  meno=$(basename "$subor" .aar) a="$T/aar/$meno"
  rm -rf "$a"; unzip -qo "$subor" -d "$a"
  [ -f "$a/classes.jar" ] && unzip -qo "$a/classes.jar" -d "$T/classes"
  if [ -d "$a/res" ] && [ -n "$(ls -A "$a/res")" ]; then
    aapt2 compile --dir "$a/res" -o "$T/flat/$meno.zip"; kniznice+=(-R "$T/flat/$meno.zip")
  fi
  [ -s "$a/R.txt" ] && balicky+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$a/AndroidManifest.xml" | head -1)")
done
aapt2 compile --dir src/main/res -o "$T/flat/kotva.zip"
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${kniznice[@]}" -R "$T/flat/kotva.zip" -A src/main/assets \
  --java "$T/generated-sources/r" -o "$T/kotva.apk" --extra-packages "$(IFS=:; echo "${balicky[*]}")"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<KONIEC
android_resource_apk=$T/kotva.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=sk.velvilor.kotva
KONIEC
