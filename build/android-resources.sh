#!/bin/bash
# Run by the pom (generate-sources) in target/: unpacks the AAR and apklib packages that
# maven-dependency-plugin copied to libs/, puts their classes on the class path (Robolectric's
# own androidx AARs on the test class path only) and runs Debian's aapt over the app's and the
# libraries' resources: R.java for every package, and resources.ap_ for Robolectric.
set -e
base=$1
framework=$2
mkdir -p classes test-classes generated-sources/r
res=(-S "$base/src/main/res")
packages=()
for f in libs/*.aar libs/*.apklib; do
  name=$(basename "${f%.*}")
  rm -rf "libs/$name"
  unzip -q -o "$f" -d "libs/$name"
  case $name in androidx.*) dest=test-classes ;; *) dest=classes ;; esac
  for jar in "libs/$name/classes.jar" libs/"$name"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*'
  done
  if [ $dest = classes ] && [ -n "$(ls -A "libs/$name/res" 2>/dev/null)" ]; then
    res+=(-S "libs/$name/res")
    packages+=("$(grep -o 'package="[^"]*"' "libs/$name/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I "$framework" -J generated-sources/r -F resources.ap_
# The first commit keeps its own com.selvania.sherpa.Manifest (permission names).
find generated-sources/r -name Manifest.java -delete
