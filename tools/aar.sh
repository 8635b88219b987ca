#!/usr/bin/env bash
# Unpacks each AAR dependency's classes into target/classes and makes R for the app and the AARs
# with Debian's aapt, which also links target/app.ap_ for Robolectric.
set -e
cd "$(dirname "$0")/.."
rm -rf target/aar target/r && mkdir -p target/aar target/r target/classes
res=() packages=()
for aar in $(tr : '\n' < target/dependencies.txt | grep '\.aar$'); do
  dir=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
  [ -d "$dir/res" ] || continue
  # aapt1 reads no <id name=".."/>.
  find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/r -F target/app.ap_
javac -nowarn -d target/classes $(find target/r -name R.java)
