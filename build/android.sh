#!/usr/bin/env bash
# Unpacks the AARs that pom.xml copied, merges the assets and packs every resource with Debian's
# aapt: the resource apk and R classes for Robolectric and javac. Usage: android.sh CAPACITOR_MAIN
set -euo pipefail
shopt -s nullglob
capacitor=$1
target=target
libs=$target/android-libs
aars=$target/aar
gen=$target/generated-sources/aapt
assets=$target/merged-assets
rm -rf "$aars" "$gen" "$assets"
mkdir -p "$aars" "$gen" "$assets" "$target/classes" "$target/test-classes/com/android/tools"

# unpack_classes ARCHIVE DIR: the archive's classes into DIR, without module descriptors.
unpack_classes() {
  unzip -q -o "$1" -d "$2"
  rm -rf "$2/META-INF/versions" "$2/module-info.class"
}

resource_dirs=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for scope in main test; do
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  for jar in "$libs/$scope"/*.jar; do unpack_classes "$jar" "$classes"; done
  for aar in "$libs/$scope"/*.aar; do
    dir=$aars/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml 2>/dev/null || [ $? -eq 11 ]
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unpack_classes "$jar" "$classes"
    done
    [ "$scope" = test ] && continue
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    if [ -d "$dir/res" ]; then
      # This aapt reads neither <id name=".."/> nor android:lStar (API 31).
      find "$dir/res" -name '*.xml' -exec sed -i \
        -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
        -e 's/ android:lStar="[^"]*"//g' -e '/"android:lStar"/d' {} +
      resource_dirs+=(-S "$dir/res")
    fi
  done
done

cp -r src/main/assets/. "$capacitor/assets/." "$assets/"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${resource_dirs[@]}" -A "$assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.apk" -J "$gen" \
  --extra-packages "$(tr ':' '\n' <<<"$packages" | sort -u | paste -sd:)"
# The app's own R class is src/main/java/de/eltarel/player/R.java.
rm -f "$gen/de/eltarel/player/R.java"

root=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$root/$target/resources.apk
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/$assets
android_custom_package=de.eltarel.player
PROPERTIES
