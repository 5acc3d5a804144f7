#!/usr/bin/env bash
# Run by Maven before compiling: puts each AAR's classes on the class path (target/classes) and
# links src/main/res with the AARs' res/ under Debian's aapt, writing the R classes of the app and
# of each library package, and the resource APK (with the assets) that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/target"
mkdir -p classes generated-sources/r
res=() packages=()
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" 'classes.jar' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
  [ -d "$dir/res" ] || continue
  # aapt rejects the short form <id name="x"/>.
  [ -f "$dir/res/values/values.xml" ] && sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' "$dir/res/values/values.xml"
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F resources.ap_
