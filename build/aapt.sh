#!/bin/bash
# Unpacks the androidx AARs that Maven copied to target/aar, puts their classes into target/classes
# and runs Debian's aapt over src/main/res and the AARs' res: R sources and the resource table.
set -e
cd "$(dirname "$0")/.."
out=target
rm -rf $out/aar-unpacked
mkdir -p $out/aar-unpacked $out/classes $out/generated-sources/r $out/run
res=() packages=()
for aar in $out/aar/*.aar; do
  dir=$out/aar-unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out/classes
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects <id name="x"/> in values
    grep -rl '<id ' "$dir/res" | xargs -r sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#'
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $out/generated-sources/r -F $out/resources.ap_
