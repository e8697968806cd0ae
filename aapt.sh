#!/bin/bash
# Run by the build (pom.xml): unpacks the AARs that copy-dependencies put in target/aars, puts their
# classes on the class path, links their res/ with the app's through Debian's aapt, which makes R,
# and tells Robolectric where the linked resources are.
set -e
t=target
rm -rf $t/aar; mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
S="-S src/main/res"; P=
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename $a .aar)
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $t/classes; done
  [ -d $d/res ] || continue
  # What aapt v1 refuses: <id name=.../> in values, format on android: attributes in a
  # declare-styleable, @id/ forward references in layouts.
  find $d/res -path '*/values*.xml' -exec sed -i -E \
    's/<id name="([^"]*)"/<item type="id" name="\1"/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
  find $d/res -path '*/layout*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
  S="$S -S $d/res"
  [ -s $d/R.txt ] && P="$P:$(sed -nE 's/.*package="([^"]+)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $S -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages ${P#:} -J $t/generated-sources/r -F $t/app.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=ru.melbevex.myloc\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/app.ap_" > $t/test-classes/com/android/tools/test_config.properties
