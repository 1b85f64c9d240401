#!/usr/bin/env bash
# Run by the pom (generate-sources): unpacks the AARs that Maven copied into target/aar-files,
# fixes what Debian's aapt (Android 10) can't read, puts the AARs' classes on the class path
# and makes R (for the app and every library) plus target/resources.ap_ for Robolectric.
# Usage: build-android.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target="$1"; framework="$2"; base="$(cd "$(dirname "$0")" && pwd)"
aar="$target/aar"; classes="$target/classes"
rm -rf "$aar" "$target/generated-sources/r"
mkdir -p "$aar" "$classes" "$target/generated-sources/r"
packages=()
res_args=(-S "$base/src/main/res")
for file in "$target"/aar-files/*.aar; do
  name="$(basename "$file" .aar)"
  dir="$aar/$name"
  mkdir -p "$dir" && (cd "$dir" && jar xf "$file")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$classes" && jar xf "$jar")
  done
  rm -rf "$classes/META-INF/versions"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ]; then
    rm -rf "$dir"/res/*-v3?
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
  fi
done
extra="$(IFS=:; echo "${packages[*]}")"
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  "${assets[@]}" -I "$framework" -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --extra-packages "$extra"

# Sample backend content (stubs/data/content/<Name>/, laid out as the app's files dir): each folder
# becomes the Firebase Storage seed <platform>/<db>/<Name>.zip, directory entries first, as
# AndroidContentManager.unzip needs them; the airport files and their charts are also the Amplify
# S3 seed (keys "<ident>.json" and "resources/<chart>").
value() { sed -n "s#.*name=\"$1\"[^>]*>\([^<]*\)<.*#\1#p" "$base/src/main/res/values/strings.xml"; }
storage="$classes/stubdata/storage/$(value PREF_DATABASE_PLATFORM)/$(value PREF_DATABASE_PROD)"
mkdir -p "$storage" "$classes/stubdata/s3"
for dir in "$base"/stubs/data/content/*/; do
  rm -f "$storage/$(basename "$dir").zip"
  jar --create --no-manifest --file "$storage/$(basename "$dir").zip" -C "$dir" .
done
cp -r "$base"/stubs/data/content/Airports/Airports/Airports/. "$classes/stubdata/s3/"
