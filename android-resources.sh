#!/usr/bin/env bash
# Called by Maven (antrun, generate-sources) with the main and the test AARs it resolved, each a
# space-separated list. Unpacks each AAR into its own folder, puts its classes on the main or test
# class path, compiles this app's resources with the main AARs' ones through aapt (R into
# target/generated-sources/r, the resource package into target/resources.ap_) and writes the
# config through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=()
packages=()
n=0

unpack() { # scope, class folder, AARs
    local scope=$1 classes=$2 aar dir jar
    shift 2
    for aar in "$@"; do
        dir=$t/aar/$scope$((n += 1))
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
        done
        if [ "$scope" = main ]; then
            [ -d "$dir/res" ] && res+=(-S "$dir/res")
            packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
        fi
    done
}

unpack main $t/classes $1
unpack test $t/test-classes $2

aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $t/generated-sources/r -F $t/resources.ap_

cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=pl.evderex.spotifysleeper
END
