#!/usr/bin/env bash
# Run by the build in generate-sources. Maven puts no AAR on a class path, so this unpacks the
# AARs that copy-dependencies left in target/aars, puts their classes on the class path (the
# test-only ones on the test class path), links every AAR's res/ with the app's res/ in one aapt
# run that writes R and the resource APK, tells Robolectric where they are, and builds the
# native stand-in library of PlayerJNI (stubs/libraryplayer) for this machine.
# Arguments: Debian's framework-res.apk, the JDK's home (for jni.h).
set -euo pipefail
framework=$1
java_home=$2
cd "$(dirname "$0")/.."
top=$(pwd)
t=$top/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/native"

res=()
packages=()
unpack() { # aar, where its classes go
    local d=$t/aar/$(basename "$1" .aar)
    unzip -q -o "$1" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt v1 knows no <id name="x"/> and no API 31 attributes.
        { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's#<id name=#<item type="id" name=#g'
        case "$1" in *core-splashscreen*) rm -rf "$d"/res/*-v31 ;; esac
        res+=(-S "$d/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
}
for aar in "$t"/aars/main/*.aar; do unpack "$aar" "$t/classes"; done
for aar in "$t"/aars/test/*.aar; do
    [ -f "$t/aars/main/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I "$framework" -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    --extra-packages "$extra"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
PROPS

gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$t/native/liblibraryplayer.so" stubs/libraryplayer/*.c -lpthread
