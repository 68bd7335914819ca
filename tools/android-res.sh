#!/usr/bin/env bash
# The Android part of the Maven build (run by exec-maven-plugin at generate-sources; there is no Gradle here).
# Unpacks the AARs that maven-dependency-plugin copied to TARGET/aar/{main,test}: each classes.jar goes into
# TARGET/classes (test-only ones into TARGET/test-classes), so both compilers and the tests see it. Debian's aapt
# packages src/main/res with the AARs' res/ against the platform's framework-res.apk, writes R.java for the app
# and for each library package that has an R class, and a resource APK with the manifest and src/main/assets.
# TARGET/test-classes/com/android/tools/test_config.properties tells Robolectric where these are, as the
# Android Gradle plugin does.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$(realpath -m "$1")
res=() pkgs=()
for scope in main test; do
    out=$target/classes
    [ "$scope" = test ] && out=$target/test-classes
    mkdir -p "$out"
    for aar in "$target/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        [ "$scope" = test ] && [ -e "$target/aar/main/${aar##*/}" ] && continue
        dir=${aar%.aar}
        # An AAR is a zip: the JDK's jar tool unpacks it.
        rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then (cd "$out" && jar xf "$jar"); fi
        done
        # aapt 1 compiles no navigation resources: an AAR that has them (Amplify core's, for its developer menu,
        # which the app leaves off) gives only its classes.
        [ -d "$dir/res/navigation" ] && continue
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            # aapt 1 knows <item type="id" name="x"/> but not its short form <id name="x"/>.
            find "$dir/res" -path '*/values*' -name '*.xml' \
                -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
            res+=(-S "$dir/res")
        fi
        if [ -s "$dir/R.txt" ]; then
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets \
    -J "$gen" ${extra:+--extra-packages "$extra"} -F "$target/resources.ap_"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=org.valrorex.spotlight
EOF
