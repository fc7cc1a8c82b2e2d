#!/bin/sh
# Builds the Android resources with Debian's aapt: unpacks the androidx AARs (their classes go to
# target/classes), gives each resource the id that R.java holds, compiles the app's resources with
# the AARs' into target/resources.ap_, writes R for each AAR package, and points Robolectric at them.
set -e
t=target
rm -rf $t/aar $t/public $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/public/values $t/generated-sources/r $t/test-classes/com/android/tools
S="" P=""
for a in $t/aar-files/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  [ -d "$d/res" ] && S="$S -S $d/res"
  P="$P:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
done
{ echo '<resources>'
  awk '/static final class/ { type = $5 } /public static int/ { sub(/;/, "", $6); name = $4; if (type == "style") gsub(/_/, ".", name); printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", type, name, $6; if (type == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", name }' src/main/java/one/hns/browser/R.java
  echo '</resources>'; } > $t/public/values/public.xml
A=""
for d in src/main/assets stubs/assets; do [ -d $d ] && A="$A -A $d"; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $t/public $S $A \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${P#:}" \
  -F $t/resources.ap_ -J $t/generated-sources/r
rm -f $t/generated-sources/r/one/hns/browser/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<EOP
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=one.hns.browser
EOP
