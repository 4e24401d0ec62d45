#!/usr/bin/env bash
# Prepares the Android parts of the Maven build (run by exec-maven-plugin in generate-sources):
#  1. copies src/main/java to target/generated-sources/app, less the excluded sources ($2);
#  2. unpacks the AARs that the dependency plugin copied: their classes go to target/classes
#     (test-only AARs to target/test-classes), their res to aapt;
#  3. runs Debian's aapt over src/main/res and every AAR's res: R classes and the resource package;
#  4. writes the files Robolectric reads from the test classpath.
# Usage: android-prepare.sh <android-all jar> "<excluded source paths, relative to src/main/java>"
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
android_all=$1
excluded=${2:-}
framework=/usr/share/android-framework-res/framework-res.apk

# 1. The compiled sources.
rm -rf "$target/generated-sources/app"
mkdir -p "$target/generated-sources/app" "$target/classes" "$target/test-classes"
cp -r "$base/src/main/java/." "$target/generated-sources/app/"
for f in $excluded; do rm -f "$target/generated-sources/app/$f"; done

# 2. The AARs, unpacked once each.
unpacked="$target/aar-unpacked"
mkdir -p "$unpacked"
res_args=()
packages=()
unpack() { # <aar> <classes dir>
    local aar=$1 dest="$unpacked/$(basename "$1" .aar)"
    if [ ! -f "$dest/.done" ]; then
        rm -rf "$dest" && mkdir -p "$dest"
        (cd "$dest" && jar xf "$aar")
        for jar in "$dest/classes.jar" "$dest"/libs/*.jar; do
            [ -f "$jar" ] && (cd "$2" && jar xf "$jar")
        done
        if [ -d "$dest/res" ]; then
            # aapt 10 reads older resource XML only.
            find "$dest/res" -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
                -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g' {} +
            find "$dest/res" -path '*/layout*/*.xml' -o -path '*/menu*/*.xml' -o -path '*/xml*/*.xml' \
                | xargs -r sed -i 's#"@id/#"@+id/#g'
        fi
        touch "$dest/.done"
    fi
    if [ -d "$dest/res" ]; then res_args+=(-S "$dest/res"); fi
    if [ -s "$dest/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dest/AndroidManifest.xml" | head -n 1)")
    fi
}
for aar in "$target"/aars/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aars-test/*.aar; do
    [ -f "$target/aars/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

# 3. R and the resource package.
extra=$(IFS=:; echo "${packages[*]}")
rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-crunch \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/app.ap_" \
    --extra-packages "$extra"

# 4. Robolectric: the manifest, the resource package, and android-all from the local repository.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_custom_package=com.dushikeji.zhongnongsj.yann
EOF
version=$(basename "$(dirname "$android_all")")
echo "org.robolectric\\:android-all\\:$version=$android_all" > "$target/test-classes/robolectric-deps.properties"
