#!/usr/bin/env bash
# Build step run by Maven in generate-sources:
#  1. unpacks the AAR dependencies (classes into target/classes or target/test-classes, res into target/aar-res),
#  2. runs aapt over the app's resources and the AARs' resources: R.java and the resource apk Robolectric loads,
#  3. compiles the native stand-ins under stubs/ into lib<name>.so (and the ext2ini program).
set -euo pipefail
target=$1; apk=$2; native=$3
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r
rm -rf "$target/aar-res" "$gen"
mkdir -p "$target/aar-res" "$gen" "$target/classes" "$target/test-classes" "$native"

resdirs=(); packages=()
for kind in aars test-aars; do
  [ -d "$target/$kind" ] || continue
  out=$target/classes; [ $kind = test-aars ] && out=$target/test-classes
  for aar in "$target/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); dir=$target/aar-res/$name
    [ $kind = test-aars ] && [ -e "$target/aars/$name.aar" ] && continue
    mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out" || true
    for jar in "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -q -o "$jar" -d "$out" || true; done
    if [ $kind = aars ] && [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
      resdirs+=(-S "$dir/res")
      if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
      fi
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${resdirs[@]}" "${assets[@]}" -J "$gen" --extra-packages "$extra" -F "$apk"

jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
jni="-I$jdk/include -I$jdk/include/linux"
for src in "$base"/stubs/*; do
  [ -e "$src" ] || continue
  case $src in *.h) continue;; esac   # shared by the stand-ins, not a library
  name=$(basename "$src" .c)
  files=$src; [ -d "$src" ] && files=$(ls "$src"/*.c)
  if [ "$name" = ext2ini ]; then
    gcc -O1 -o "$native/ext2ini" $files
  else
    gcc -O1 -shared -fPIC $jni -o "$native/lib$name.so" $files
  fi
done
