#!/usr/bin/env bash
# Run by Maven before compiling. Unpacks the AARs that copy-dependencies put in target/aar, adds their
# classes to the class path (target/classes, or target/test-classes for androidx.test), and links
# src/main/res with their resources: R classes into target/generated-sources/r, and the resource apk
# target/app.ap_ that Robolectric reads.
set -e
cd target/aar
res=() packages=()
for aar in *.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir "$dir" && (cd "$dir" && jar xf "../$aar")
  case $aar in androidx.test.*) out=../test-classes ;; *) out=../classes ;; esac
  mkdir -p $out && (cd $out && jar xf "../aar/$dir/classes.jar")
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
mkdir -p ../generated-sources/r
aapt package -f -m --auto-add-overlay -M ../../src/main/AndroidManifest.xml -S ../../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
  -J ../generated-sources/r -F ../app.ap_
