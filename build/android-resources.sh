#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to $1, puts their classes on the classpath (target/classes, or
# target/test-classes for Robolectric's own test AARs) and runs Debian's aapt over the app's and the
# libraries' resources against the framework resources $2: R.java for every package, and
# target/resources.ap_ for Robolectric.
set -euo pipefail
aars=$1 framework=$2
out=target/aar-unpacked gen=target/generated-sources/r
rm -rf "$out" "$gen"; mkdir -p "$out" "$gen" target/classes target/test-classes
res_args=() packages=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/$name
    unzip -q -o "$aar" -d "$dir"
    case $name in androidx.test*) classes=target/test-classes ;; *) classes=target/classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
    done
    [ "$classes" = target/test-classes ] && continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 does not know the <id name="x"/> shorthand
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
if ! aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
        "${res_args[@]}" -I "$framework" -J "$gen" -F target/resources.ap_ --extra-packages "$extra" 2> target/aapt.log; then
    cat target/aapt.log >&2
    exit 1
fi
