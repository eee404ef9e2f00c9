#!/bin/bash
# Unpacks the AARs' classes into target/classes and links all resources with aapt into R.java and an APK for Robolectric.
set -e
T=target
mkdir -p $T/classes $T/generated-sources/r $T/assets
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
res=(-S src/main/res); pkgs=()
for a in $T/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; mkdir -p $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -qo ../../$d/classes.jar -x 'META-INF/*')
  [ -d $d/assets ] && cp -r $d/assets/. $T/assets/
  [ -d $d/res ] && [ "$(basename $d)" != constraintlayout ] && res+=(-S $d/res)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); [ -n "$p" ] && pkgs+=($p)
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml "${res[@]}" \
  --extra-packages $(IFS=:; echo "${pkgs[*]}"):com.ralvirix.androidutils:com.ralvirix.identify:com.ralvirix.knowledgefragment:com.ralvirix.processviewfragment:com.ralvirix.geometryFragment -A $T/assets -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
mkdir -p $T/classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n' "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/assets" > $T/classes/com/android/tools/test_config.properties
