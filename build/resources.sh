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
# The profiling server stand-in's certificate for fp.example, trusted by the app's JVM, and a hosts
# file that points fp.example at this machine.
if [ ! -f $T/fp/trust.p12 ]; then
  mkdir -p $T/fp
  keytool -genkeypair -alias fp -keyalg RSA -keysize 2048 -validity 3650 -dname CN=fp.example -ext san=dns:fp.example \
    -keystore $T/fp/server.p12 -storetype PKCS12 -storepass changeit -keypass changeit -noprompt 2>/dev/null
  keytool -exportcert -alias fp -keystore $T/fp/server.p12 -storepass changeit -file $T/fp/fp.cer 2>/dev/null
  keytool -importcert -alias fp -file $T/fp/fp.cer -keystore $T/fp/trust.p12 -storetype PKCS12 -storepass changeit -noprompt 2>/dev/null
fi
echo "127.0.0.1 fp.example localhost" > $T/fp/hosts
