#!/bin/bash
# Turns the AARs that Maven copied into target/aars into classes and resources, links every
# resource with Debian's aapt into target/selrolia.ap_ and R classes, and tells Robolectric where
# both are. Run by Maven in generate-sources.
set -euo pipefail
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/assets" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
res=() pkgs=(com.getcapacitor.android)
for f in "$T"/aars/*.aar; do
  n=$(basename "$f" .aar)
  d="$T/aar/$n"
  unzip -qo "$f" -d "$d"
  dest="$T/classes"
  [[ $n == monitor-* ]] && dest="$T/test-classes"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$dest"
  done
  [[ $n == monitor-* ]] && continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  # Debian's aapt is Android 10's: no <id name=.../> tags, no android:lStar, no splash-screen attributes.
  rm -rf "$d/res/values-v31"
  find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
    -e 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g' -e 's/<attr name="android:lStar"\/>//g' {} +
  res+=(-S "$d/res")
done
rm -rf "$T/classes/META-INF" "$T/test-classes/META-INF"
cp -r "$CAP/assets/." src/main/assets/. "$T/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S "$CAP/res" "${res[@]}" \
  -A "$T/assets" -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/selrolia.ap_"
# The app's own R is the committed src/main/java/com/selrolia/mobile/R.java.
rm "$T/generated-sources/r/com/selrolia/mobile/R.java"
# androidx.core's bytecode reads the styleable index of the dropped android:lStar.
sed -i -E 's/(public static (final )?int ColorStateListItem_lStar\s*=\s*([0-9]+);)/\1 public static int ColorStateListItem_android_lStar = \3;/' \
  "$T/generated-sources/r/androidx/core/R.java"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/selrolia.ap_" \
  > "$T/test-classes/com/android/tools/test_config.properties"
