#!/bin/bash
# Build step run by the pom (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aars, puts their classes on the class path, runs Debian's aapt to make R and the resources .ap_,
# and writes the config that ties Robolectric to those resources.
# Usage: bash android-build.sh <framework-res.apk>
set -e
FRAMEWORK="$1"
T=target
mkdir -p "$T/aar" "$T/aar-test" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

unpack() { # $1 aar, $2 folder of unpacked aars, $3 classes dir
    local name dir
    name=$(basename "$1" .aar)
    dir="$2/$name"
    [ -f "$dir.done" ] && return 0
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    # aapt v1 takes no <id name=".."/> shorthand in values files
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id /<item type="id" /g; s#</id>#</item>#g' {} + 2>/dev/null || true
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$3"
    done
    touch "$dir.done"
}

for aar in "$T"/aars/main/*.aar; do unpack "$aar" "$T/aar" "$T/classes"; done
for aar in "$T"/aars/all/*.aar; do
    [ -f "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" "$T/aar-test" "$T/test-classes"
done

RES_ARGS=()
PACKAGES=()
for dir in "$T"/aar/*/; do
    [ -d "$dir/res" ] && RES_ARGS+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")

ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res "${RES_ARGS[@]}" "${ASSETS[@]}" --extra-packages "$EXTRA" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.syrerix.matador
EOF
