#!/usr/bin/env bash
# Links src/main/res with the AARs' res by Google's aapt2 (an x86-64 binary; run through qemu elsewhere),
# writes R for every package, puts the AAR classes on the class path and tells Robolectric where the APK is.
# $1: the android-all jar (it holds the framework's resources.arsc).
set -euo pipefail
cd "$(dirname "$0")/.."
android_jar=$1
out=target
aapt2=$out/aapt2/aapt2
chmod +x "$aapt2"
if [ "$(uname -m)" != x86_64 ]; then
    run() { qemu-x86_64 -L /usr/x86_64-linux-gnu "$aapt2" "$@"; }
else
    run() { "$aapt2" "$@"; }
fi
rm -rf $out/flat $out/generated-sources/r $out/aar
mkdir -p $out/aar
for file in $out/aar-files/*.aar; do unzip -q -o "$file" -d "$out/aar/$(basename "$file" .aar)"; done
mkdir -p $out/flat $out/generated-sources/r $out/classes $out/test-classes/com/android/tools
packages=()
flats=()
for aar in $out/aar/*/; do
    name=$(basename "$aar")
    [ -f "$aar/classes.jar" ] && unzip -q -o "$aar/classes.jar" -d $out/classes
    for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d $out/classes; done
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    [ -n "$package" ] && packages+=("$package")
    if [ -d "$aar/res" ]; then
        run compile --dir "$aar/res" -o "$out/flat/$name.zip"
        flats+=(-R "$out/flat/$name.zip")
    fi
done
run compile --dir src/main/res -o $out/flat/app.zip
extra=$(IFS=:; echo "${packages[*]}")
run link -o $out/app.apk -I "$android_jar" --manifest src/main/AndroidManifest.xml \
    --min-sdk-version 26 --target-sdk-version 34 --auto-add-overlay --stable-ids tools/stable-ids.txt \
    --java $out/generated-sources/r --extra-packages "$extra" "${flats[@]}" -R $out/flat/app.zip
# The app's own R stays the committed one, whose ids the stable ids keep.
rm -f $out/generated-sources/r/io/github/elsalin/mibandoplusbridge/R.java
root=$(pwd)
cat > $out/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$root/$out/app.apk
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=io.github.elsalin.mibandoplusbridge
PROPS
