#!/usr/bin/env bash
# Android build step, run by Maven in generate-sources: unpacks the aar dependencies, compiles
# src/main/res with Debian's aapt into target/resources.ap_, writes the libraries' R classes and
# the Robolectric test config. Usage: build-android.sh <target dir>
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$1
work=$target/aar
gen=$target/r-gen
out=$target/generated-sources/r
rm -rf "$work" "$gen" "$out"
mkdir -p "$work" "$gen" "$out" "$target/classes" "$target/test-classes"

res_args=()
packages=()
for aar in "$target"/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/$name
    unzip -q -o "$aar" -d "$dir"
    if [[ -f $target/aars/main/$name.aar ]]; then classes=$target/classes; else classes=$target/test-classes; fi
    [[ -f $dir/classes.jar ]] && unzip -q -o "$dir/classes.jar" -d "$classes"
    if [[ -d $dir/res ]]; then
        # Debian's aapt rejects two forms that newer library resources use.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [[ -s $dir/R.txt ]]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res_args[@]}" \
    --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F "$target/resources.ap_"

# The app's own R classes are hand-written in src/main/java and pinned by res/values/public.xml.
rm -f "$gen/com/gartarix/app/R.java" "$gen/androidx/lifecycle/runtime/R.java"
cp -r "$gen"/. "$out"/

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.gartarix.app
EOF
