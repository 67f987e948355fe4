#!/usr/bin/env bash
# Links the app's resources with those of the androidx AARs (copied to target/aar by Maven) using Debian's aapt:
# puts the AARs' classes on the class path (target/classes), writes their R classes (target/generated-sources/r)
# and the resource APK that Robolectric loads (target/app.apk). src/main/java keeps the app's own R.java.
set -euo pipefail
cd "$(dirname "$0")"
rm -rf target/aar-unpacked target/generated-sources/r
mkdir -p target/classes target/aar-unpacked target/generated-sources/r
res=() packages=()
for aar in target/aar/*.aar; do
  dir=target/aar-unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
  [ -d "$dir/res" ] || continue
  # aapt1 reads neither <id name="x"/> nor an attr of API 31 (core's android:lStar, kept as a local attr of that name)
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
    -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
  res+=(-S "$dir/res")
  packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
# Folders of API 31 and newer never link against framework-res of API 29.
ignore='!.svn:!.git:.*:<dir>_*:!CVS:*~'
for v in 31 32 33 34 35 36; do ignore="$ignore:<dir>*-v$v"; done
aapt package -f -m --auto-add-overlay --ignore-assets "$ignore" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J target/generated-sources/r -F target/app.apk
rm target/generated-sources/r/ir/bridetec/app/R.java
