#!/usr/bin/env bash
# Makes R and target/resources.ap_ with Debian's aapt from the app's resources and those of every
# AAR that Maven copied into target/aars, unpacks the AARs' classes into target/classes, and tells
# Robolectric where the manifest and the resources are. Called by the pom (generate-sources).
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$t"/aars/*.aar; do
  d=${aar%.aar}
  if [ ! -d "$d" ]; then
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"
    done
    if [ -d "$d/res" ]; then
      # aapt v1 rejects <id name="x"/>, and framework-res (API 29) has no android:lStar.
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
        -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    fi
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"
# androidx.core reads ColorStateListItem_android_lStar, which the API 29 framework cannot give.
find "$t/generated-sources/r" -name R.java -exec perl -0pi -e \
  's/(public static final int ColorStateListItem_lStar)(=| = )(\d+);/$1$2$3;\n        public static final int ColorStateListItem_android_lStar=$3;/ unless /ColorStateListItem_android_lStar/' {} +
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=net.valmetro.otera
PROPS
