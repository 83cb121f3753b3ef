#!/bin/bash
# Unzips each AAR's classes.jar into the build's classes, then compiles resources with aapt.
set -e
cd "$(dirname "$0")/.."
T=${1:-target}; mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
S=(-S src/main/res); P=()
for a in $T/aar/*.aar; do
  d=$T/aar/$(basename $a .aar)
  if [ ! -d $d ]; then
    unzip -q -o $a -d $d
    # aapt (v1) does not know the <id name=".."/> tag of newer AARs
    [ -d $d/res ] && find $d/res -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)"></id>#<item type="id" name="\1"/>#g' {} +
  fi
  [ -f $d/classes.jar ] && unzip -o -q $d/classes.jar -d $T/classes -x 'META-INF/*'
  [ -d $d/res ] && S+=(-S $d/res)
  [ -f $d/AndroidManifest.xml ] && P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
P+=(com.elrebex.base)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages $(IFS=:; echo "${P[*]}")
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$(cd $T && pwd)/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.elrebex.shoppic
android_merged_assets=$PWD/src/main/assets
P
