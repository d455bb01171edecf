#!/usr/bin/env bash
# Unpacks the support library's AARs (classes into target/classes, resources beside them) and
# makes R.java and the resources apk with aapt, for javac and for Robolectric.
set -euo pipefail
out=target
mkdir -p $out/classes/com/android/tools $out/generated-sources/r
res=() pkgs=()
for aar in $out/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out/classes
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $out/generated-sources/r -F $out/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' $out/resources.ap_ \
    src/main/AndroidManifest.xml > $out/classes/com/android/tools/test_config.properties
