#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class path,
# and links the app's res with theirs through aapt into R and a resource apk for Robolectric.
# Run by Maven in generate-sources with BASEDIR, TARGET, FRAMEWORK_RES and PACKAGE set.
set -euo pipefail
aar_dir="$TARGET/aar"
mkdir -p "$aar_dir" "$TARGET/classes" "$TARGET/test-classes" "$TARGET/generated-sources/r"

unpack() { # $1 = folder of AARs, $2 = classes folder
  [ -d "$1" ] || return 0
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    out="$aar_dir/$name"
    if [ ! -d "$out" ] || [ "$aar" -nt "$out" ]; then
      rm -rf "$out"; mkdir -p "$out"
      unzip -q -o "$aar" -d "$out"
      # aapt v1 does not read the short form <id name="x"/>
      if [ -d "$out/res" ]; then
        grep -rl '<id name=' "$out/res" 2>/dev/null | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' || true
      fi
    fi
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
      [ -e "$jar" ] || continue
      unzip -q -o "$jar" -d "$2" -x 'META-INF/*' > /dev/null || [ $? -eq 11 ] # 11: nothing under META-INF
    done
    echo "$out"
  done
}

main_aars=$(unpack "$TARGET/aars/main" "$TARGET/classes")
unpack "$TARGET/aars/test" "$TARGET/test-classes" > /dev/null

res_args=(-S "$BASEDIR/src/main/res")
packages=()
for out in $main_aars; do
  [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ] || continue
  res_args+=(-S "$out/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
assets=()
[ -d "$BASEDIR/src/main/assets" ] && assets=(-A "$BASEDIR/src/main/assets")

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASEDIR/src/main/AndroidManifest.xml" -I "$FRAMEWORK_RES" "${res_args[@]}" "${assets[@]}" \
  -J "$TARGET/generated-sources/r" --custom-package "$PACKAGE" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$TARGET/resources.ap_"

mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_resource_apk=$TARGET/resources.ap_
android_custom_package=$PACKAGE
EOF
