#!/usr/bin/env bash
# Puts the AARs' classes on the class path and links the app's and the AARs' resources with Debian's aapt (v1):
# R classes into target/generated-sources/r, the resource APK and Robolectric's test_config.properties into target/.
set -euo pipefail
base=${1:-.}
cd "$base"
t=target
fw=/usr/share/android-framework-res/framework-res.apk
stamp=$t/aar-unpacked/.done
fresh=1
[ -f $stamp ] && [ -z "$(find $t/aars -name '*.aar' -newer $stamp)" ] || fresh=0
[ $fresh = 1 ] || rm -rf $t/aar-unpacked
mkdir -p $t/aar-unpacked $t/generated-sources/r $t/classes $t/test-classes $t/test-config/com/android/tools
resdirs=() pkgs=()
for scope in main test; do
  dest=$t/classes; [ $scope = test ] && dest=$t/test-classes
  for aar in $t/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ $scope = test ] && [ -e "$t/aars/main/$name.aar" ] && continue
    d=$t/aar-unpacked/$name
    if [ $fresh = 0 ] || [ ! -d "$dest/androidx" ]; then
      unzip -qo "$aar" -d "$d"
      [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d "$dest" -x 'META-INF/*'
      for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qqo "$j" -d "$dest" -x 'META-INF/*'; done
    fi
    [ $scope = main ] || continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then resdirs+=(-S "$d/res"); fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done
[ $fresh = 1 ] || python3 build-tools/patch-res.py $t/aar-unpacked/*/res
touch $stamp
# Links again only when the app's resources or manifest changed.
if [ -f $t/resources.ap_ ] && [ -d $t/generated-sources/r/ru ] && [ $fresh = 1 ] \
   && [ -z "$(find src/main/res src/main/AndroidManifest.xml -newer $t/resources.ap_)" ]; then
  exit 0
fi
rm -rf $t/generated-sources/r; mkdir -p $t/generated-sources/r
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -I "$fw" -J $t/generated-sources/r --extra-packages "$extra" -F $t/resources.ap_
# core's ColorStateListItem lost android:lStar (aapt v1 doesn't know it); its code still reads the field.
find $t/generated-sources/r -name R.java -exec sed -i \
  's/^\(\s*public static final int ColorStateListItem_\)lStar = \([0-9]*\);/&\n\1android_lStar = \2;/' {} +
abs=$(pwd)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$abs/src/main/AndroidManifest.xml" "$abs/$t/resources.ap_" ru.zenvotia.callsblockerplus \
  > $t/test-config/com/android/tools/test_config.properties
