#!/usr/bin/env bash
# Debian's aapt makes the R classes of the AARs (their classes.jar hold none) and the resource APK that
# Robolectric reads. Usage (from the project root): app/aapt-r.sh <android-libs/target/aar-x> <app/target>
set -euo pipefail
aars=$1 out=$2
res=$out/aar-res gen=$out/generated-sources/r
rm -rf "$res" "$gen"
mkdir -p "$res" "$gen"
dirs=() packages=()
for d in "$aars"/*/; do
  [ -d "$d/res" ] || continue
  name=$(basename "$d")
  cp -r "$d/res" "$res/$name"
  # aapt 1 reads no <id name="x"/>, and the Debian framework-res (API 29) has no android:lStar
  find "$res/$name" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#[[:space:]]android:lStar="[^"]*"##g' -e '/<item name="android:lStar">/d' -e '\#<attr name="android:lStar"/>#d' {} +
  dirs+=(-S "$res/$name")
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${dirs[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$out/res.apk" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" --min-sdk-version 24 --target-sdk-version 35
# the given R classes stay: src/main/java holds the app's and coil3.core's
rm -f "$gen/uk/co/belvalin/R.java" "$gen/coil3/core/R.java"
