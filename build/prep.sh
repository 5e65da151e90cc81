#!/usr/bin/env bash
# Run by Maven (generate-sources) after the AARs are copied into target/aars and target/test-aars:
#  1. unpacks them (build/UnpackAars.java): res/ and manifests into target/aars/<name>/, classes into
#     target/classes (test AARs: target/test-classes), as an APK holds its libraries' classes
#     (a system-scoped jar would have to exist before Maven starts);
#  2. runs Debian's aapt: R sources into target/generated-sources/r (the app's R, the libraries' R and R in the
#     packages whose code uses R unqualified), compiled resources and assets into target/resources.ap_;
#  3. writes Robolectric's com/android/tools/test_config.properties (a test resource).
# Each step is skipped while its output is newer than its inputs.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target A=$PWD/target/aars
MANIFEST=$PWD/src/main/AndroidManifest.xml
# packages (besides the manifest's) whose code uses R unqualified
APP_R_PACKAGES=app:app.notification

stale() { # stale OUTPUT INPUT... : true when OUTPUT is missing or older than any input
    [ -e "$1" ] || return 0
    local out=$1; shift
    [ -n "$(find "$@" -newer "$out" -print -quit 2>/dev/null)" ]
}

command -v aapt >/dev/null || { echo "prep.sh: aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }

unpack() { # unpack AAR_DIR CLASSES_DIR
    if [ ! -f "$2/.aars" ] || stale "$2/.aars" "$1"; then
        mkdir -p "$2" && java "$PWD/build/UnpackAars.java" "$1" "$2" && touch "$2/.aars"
    fi
}
unpack "$A" "$T/classes"
unpack "$T/test-aars" "$T/test-classes"

res=() pkgs=$APP_R_PACKAGES
for d in "$A"/*/; do
    [ -d "$d/res" ] || continue
    res+=(-S "$d/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
if stale "$T/resources.ap_" "$MANIFEST" src/main/res src/main/assets "$A" "$PWD/build/prep.sh"; then
    rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
    assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
    aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M "$MANIFEST" -S src/main/res "${res[@]}" \
        "${assets[@]}" --extra-packages "$pkgs" -I /usr/share/android-framework-res/framework-res.apk \
        -F "$T/resources.ap_.tmp"
    mv "$T/resources.ap_.tmp" "$T/resources.ap_"
fi

cfg=$T/generated-test-resources/robolectric/com/android/tools/test_config.properties
if stale "$cfg" "$T/resources.ap_"; then
    mkdir -p "$(dirname "$cfg")"
    printf '%s\n' "android_resource_apk=$T/resources.ap_" "android_merged_manifest=$MANIFEST" \
        "android_merged_assets=$PWD/src/main/assets" "android_custom_package=com.valsanex.app" > "$cfg"
fi
