#!/bin/sh
# Unpacks each AAR (classes into <build dir>/aar-classes) and makes R.java for the app and each AAR
# with resources, and the resource package Robolectric loads. $1: the build directory (target).
set -e
t=${1:-$PWD/target}
mkdir -p $t/classes $t/generated-sources/r $t/aar-classes
res=""; pk=""
for a in $t/aar-files/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  mkdir -p "$d" && (cd "$d" && jar xf "$a" && cd $t/aar-classes && jar xf "$d/classes.jar")
  [ -d "$d/res" ] && res="$res -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pk="$pk:$p"
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "${pk#:}" -F $t/resources.ap_
