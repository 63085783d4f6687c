#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar-files, and runs Debian's aapt (v1)
# over src/main/res and every AAR's res/: it writes R.java for the manifest package, for each AAR package
# whose code uses R, and for the extra packages that this project's code names, plus target/resources.ap_
# that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
OWN_PACKAGES=com.chinaums.pppay
mkdir -p "$T/aar" "$T/generated-sources/aapt"
res_args=()
pkgs=()
for aar in "$T"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && (unzip -q -o "../../../$aar" 2>/dev/null || jar xf "../../../$aar"))
    # aapt v1 cannot read a few aapt2 forms in values files: rewrite them.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr) format="[^"]*" (name="android:[^"]+")#\1 \2#g' \
        -e 's#(<attr name="android:[^"]+") format="[^"]*"#\1#g' \
        -e 's#<attr name="android:(lStar|fontVariationSettings|ttcIndex|dialogCornerRadius|alpha2)"\s*/>#<attr name="android_\1" format="float"/>#g'
    fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "$OWN_PACKAGES" "${pkgs[@]}" | sort -u | paste -sd: -)
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
cmd=(aapt package -f -m --non-constant-id --auto-add-overlay
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES"
  -J "$T/generated-sources/aapt" -F "$T/resources.ap_"
  -S src/main/res "${assets[@]}" "${res_args[@]}" --extra-packages "$extra")
echo "${cmd[*]}" > "$T/aapt-command.txt"
"${cmd[@]}"
