#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes), then links the
# app's, Capacitor's and the AARs' resources with Debian's aapt into target/resources.ap_ and
# generates the R classes that Capacitor and the AARs need.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar $T/res $T/assets $T/generated-sources/r
mkdir -p $T/classes $T/aar $T/res $T/assets $T/generated-sources/r
packages=()
res=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes
  done
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
  if [ -d "$dir/res" ]; then
    cp -r "$dir/res" $T/res/$name
    res+=(-S $T/res/$name)
  fi
done
# aapt 1 knows no <id name="x"/> in values, nor the attribute android:lStar.
grep -rl '<id name=' $T/res | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
grep -rl 'android:lStar' $T/res | xargs -r sed -i '/<attr name="android:lStar"/d'
cp -r $CAP/assets/. src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res -S $CAP/res "${res[@]}" -A $T/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ \
  -J $T/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# ColorStateListItem_android_lStar stands where ColorStateListItem_lStar is.
find $T/generated-sources/r -name R.java | xargs sed -i \
  's/^\(\s*public static \(final \)\?int ColorStateListItem\)_lStar\s*=\s*\([0-9]*\);/&\n\1_android_lStar = \3;/'
