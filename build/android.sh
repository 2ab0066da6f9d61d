#!/bin/bash
# Builds the Android parts that Maven can't: unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class path, links all resources with aapt against Debian's API 29
# framework, writes the R classes of Capacitor and the libraries, and tells Robolectric where
# the linked resources, manifest and assets are.
# Usage: build/android.sh <node_modules/@capacitor> <target>
set -e
cap="$1"; out="$2"; main="$(realpath "$(dirname "$0")/../src/main")"
mkdir -p "$out/api29" "$out/classes" "$out/assets" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res=(-S "$main/res" -S "$cap/android/capacitor/src/main/res" -S "$cap/local-notifications/android/src/main/res")
pkgs=com.capacitorjs.plugins.localnotifications
for aar in "$out"/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
    [ "$(basename "$dir")" = monitor ] || unzip -q -o "$dir/classes.jar" -d "$out/classes"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    if [ -d "$dir/res" ]; then
        # API 29's framework lacks android:lStar (API 31): drop what names it. aapt reads an id
        # only as <item type="id">.
        grep -rl 'android:lStar' "$dir/res" | xargs -r sed -i -e '/name="android:lStar"/d' -e 's/ android:lStar="[^"]*"//'
        grep -rl '<id ' "$dir/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/'
        res+=(-S "$dir/res")
    fi
done
# API 29 has no foregroundServiceType "microphone" (0x80, API 30): link with the value that sets
# all six older flags (0x3f) in its place, then write 0x80 into the linked manifest.
sed 's/foregroundServiceType="microphone"/foregroundServiceType="dataSync|mediaPlayback|phoneCall|location|connectedDevice|mediaProjection"/' \
    "$main/AndroidManifest.xml" > "$out/api29/AndroidManifest.xml"
cp -r "$main/assets/." "$cap/android/capacitor/src/main/assets/." "$out/assets/"
aapt package -f -m --auto-add-overlay \
    -M "$out/api29/AndroidManifest.xml" "${res[@]}" -A "$out/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" --custom-package com.getcapacitor.android --extra-packages "$pkgs" \
    -F "$out/resources.ap_"
cd "$out"
unzip -q -o resources.ap_ AndroidManifest.xml
perl -pi -e 's/\x08\x00\x00\x11\x3f\x00\x00\x00/\x08\x00\x00\x11\x80\x00\x00\x00/' AndroidManifest.xml
aapt remove resources.ap_ AndroidManifest.xml && aapt add resources.ap_ AndroidManifest.xml >/dev/null
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_merged_assets=$out/assets
android_resource_apk=$out/resources.ap_
android_custom_package=dev.jalrolio.llevadera
PROPS
