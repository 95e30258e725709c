#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path
# (target/classes), compiles their resources and the app's with aapt2 and links them into
# target/resources.ap_ with the R classes of the app, its modules and every AAR package.
set -euo pipefail
AAPT2=${1:-aapt2}
FRAMEWORK=${2:-/usr/share/android-framework-res/framework-res.apk}
cd "$(dirname "$0")"
T=target
mkdir -p $T/aars $T/flat $T/classes $T/generated-sources/r
packages="com.solrarix.appcore:com.solrarix.spinnerview:com.solrarix.bottomlistmenuview"
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aars/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
    done
    # The framework here is Android 10's: it has no android:lStar.
    [ -f "$dir/res/values/values.xml" ] && sed -i 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' "$dir/res/values/values.xml"
    case "$name" in support-*) ;; *)
      [ -d "$dir/res" ] && "$AAPT2" compile --dir "$dir/res" -o $T/flat/$name.zip ;;
    esac
    touch "$dir/.done"
  fi
  case "$name" in support-*) ;; *)
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages="$packages:$pkg" ;;
  esac
done
rm -f $T/flat/app.zip
"$AAPT2" compile --dir app/src/main/res -o $T/flat/app.zip
flats=$(ls $T/flat/*.zip | grep -v '/app.zip$')
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
"$AAPT2" link -I "$FRAMEWORK" --manifest app/src/main/AndroidManifest.xml --auto-add-overlay \
  -A app/src/main/assets \
  --java $T/generated-sources/r --extra-packages "$packages" -o $T/resources.ap_ $flats -R $T/flat/app.zip
