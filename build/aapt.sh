#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to <target>/aar, gathers their classes in <target>/aar-classes
# for the compilers and the tests, and makes R.java and the resource apk with Debian's aapt.
set -euo pipefail
target=$1 base=$2
cd "$target"
rm -rf aar-x aar-classes generated-sources/r
mkdir -p aar-classes generated-sources/r assets
res=() packages=()
for aar in aar/*.aar; do
  dir=aar-x/$(basename "$aar" .aar)
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d aar-classes -x 'META-INF/*' > /dev/null 2>&1
  done
  # androidx's resources clash with the support library's and are read by nothing here.
  if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ] && [[ $dir != aar-x/androidx.* ]]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r -F resources.ap_
