#!/usr/bin/env bash
# Unpacks every AAR that Maven copied into target/aars, puts its classes on the class path
# (target/classes) and links the app's and the libraries' resources with Debian's aapt v1:
# R.java for every package goes to target/generated-sources/r, the resources apk that
# Robolectric reads to target/resources.ap_.
set -euo pipefail
base=$1 target=$2 framework=$3
aars=$target/aars unpacked=$target/aars-unpacked
# the old support libraries lend their classes and R only: their resources clash with androidx
no_res="support-compat-|recyclerview-v7-"
mkdir -p "$unpacked" "$target/classes" "$target/generated-sources/r"
res_args=() asset_args=() packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar) dir=$unpacked/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*'; done
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
      find "$dir/res" -name '*.xml' -path '*/values*' -exec perl -0pi -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#$1#g; s#<attr\s+format="[^"]*"\s+(name="android:[^"]*")#<attr $1#g' {} +
      find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [[ ! $name =~ $no_res ]] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  [ -d "$dir/assets" ] && asset_args+=(-A "$dir/assets")
done
own_assets=()
[ -d "$base/src/main/assets" ] && own_assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" "${own_assets[@]}" "${asset_args[@]}" \
  -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
echo "android_resource_apk=$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
