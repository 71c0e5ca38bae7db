#!/usr/bin/env bash
# Puts the support library's AAR classes on the class path and makes R with Debian's aapt.
#   build/android.sh main   unpacks target/aars/main into target/classes, then runs aapt
#   build/android.sh test   unpacks the test-only AARs into target/test-classes
set -eu
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # aar, classes folder, res folder
  local dir="$T/aar-unpacked/$(basename "$1" .aar)"
  rm -rf "$dir"; mkdir -p "$dir" "$2"
  unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
  done
}

if [ "$1" = test ]; then
  for aar in "$T"/aars/test/*.aar; do
    [ -f "$T/aars/main/$(basename "$aar")" ] && continue
    unpack "$aar" "$T/test-classes"
  done
  exit 0
fi

resdirs=(-S src/main/res)
packages=()
for aar in "$T"/aars/main/*.aar; do
  unpack "$aar" "$T/classes"
  dir="$T/aar-unpacked/$(basename "$aar" .aar)"
  [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
mkdir -p "$T/android" "$T/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -F "$T/android/resources.ap_" -J "$T/generated-sources/r" \
  --custom-package com.recover.formattedsdcardgk "${resdirs[@]}" --extra-packages "$extra"
