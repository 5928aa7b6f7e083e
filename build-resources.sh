#!/bin/bash
# Run by Maven in target/: puts the AARs' classes in the output folder, links the resources with
# Debian's aapt into resources.ap_ with R classes for the AARs' packages (the app's own R is the
# hand-written one), and tells Robolectric where the manifest and resources are.
set -e
src=$(dirname "$0")/src/main
mkdir -p classes r test-classes/com/android/tools
res=() packages=()
for aar in aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ ! -f "$jar" ] || unzip -qo "$jar" -d classes -x 'META-INF/*'
    done
    [ ! -d "$dir/res" ] || res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
# aapt 1 does not know aapt 2's <id name="x"/>.
find aars -path '*/res/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$src/AndroidManifest.xml" -S "$src/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -J r -F resources.ap_
rm r/online/syrovel/juiced/R.java
javac -nowarn --release 17 -d classes $(find r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=online.syrovel.juiced\n' \
    "$(realpath "$src/AndroidManifest.xml")" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
