#!/usr/bin/env bash
# Build step run by pom.xml (maven-antrun-plugin): unpacks the AARs that Maven copied, puts their
# classes on the class path and makes R with Debian's aapt; for tests, unpacks the test AARs.
# Usage: android-resources.sh main|test <project dir> <build dir>
set -euo pipefail
mode=$1; base=$2; out=$3

unpack() { # $1 = folder of AARs, $2 = where their classes go
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$out/aar-unpacked/$(basename "$aar" .aar)"
    mkdir -p "$dir" "$2"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*'
    # Kotlin finds a library's top-level functions (e.g. lifecycleScope) through its .kotlin_module
    [ -f "$dir/classes.jar" ] && { unzip -qo "$dir/classes.jar" 'META-INF/*.kotlin_module' -d "$2" >/dev/null 2>&1 || true; }
    for jar in "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'; done
    echo "$dir"
  done
}

if [ "$mode" = test ]; then
  unpack "$out/aar-test" "$out/test-classes" >/dev/null
  exit 0
fi

res_args=(-S "$base/src/main/res")
packages=()
for dir in $(unpack "$out/aar" "$out/classes"); do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  # aapt v1 does not know the short <id name=.../> form that newer AARs use
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res_args[@]}" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=se.comcenter.unified
PROPS

# pjsua2's native library is a stand-in: an empty shared library that SipService can load
mkdir -p "$out/native"
gcc -shared -fPIC -o "$out/native/libpjsua2.so" "$base/stubs/pjsua2.c"
