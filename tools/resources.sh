#!/bin/sh
# Puts the AARs' classes on the class path and makes R and the resource table with Debian's aapt.
set -e
cd "$(dirname "$0")/.."
t=${1:-target}
rm -rf $t/aar-res $t/generated-sources/r
mkdir -p $t/classes $t/aar-res $t/generated-sources/r $t/test-classes/com/android/tools
set -- -S src/main/res
pkgs=""
for aar in $t/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-res/$name
  mkdir -p "$dir"
  unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$dir" 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/MANIFEST.MF' -d $t/classes
  if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    set -- "$@" -S "$dir/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    pkgs="$pkgs${pkgs:+:}$pkg"
  fi
done
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml "$@" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ --extra-packages "$pkgs"
# androidx.core reads ColorStateListItem_android_lStar, dropped above: point it at the library's own lStar.
find $t/generated-sources/r -name R.java -exec sed -i 's/^\( *\)public static final int ColorStateListItem_lStar *= *\([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$(cd $t && pwd)/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.obsatra.app
END
