#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to $T/aar: their classes (and libs/*.jar) go into
# $T/classes, their resources through aapt with the app's into $T/resources.ap_ and the library R classes
# into $T/gen. The app's own R.java is kept as committed, so aapt's copy of it is removed.
set -e
rm -rf "$T/aar/x" "$T/gen"
mkdir -p "$T/aar/x" "$T/classes" "$T/gen" "$T/test-classes/com/android/tools"
res=() packages=()
for aar in "$T"/aar/*.aar; do
    dir="$T/aar/x/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 does not know <id name="..."/> in values files.
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$T/gen" -F "$T/resources.ap_"
rm "$T/gen/pl/oblezo/mobile/R.java"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
    > "$T/test-classes/com/android/tools/test_config.properties"
