#!/bin/bash
# Called by exec-maven-plugin in generate-sources (see pom.xml).
#   android-resources.sh <basedir> <build-dir> <framework-res.apk>
#
# 1. unzips every AAR that maven-dependency-plugin copied to <build-dir>/aar-files/{main,test}
#    into <build-dir>/aar/<groupId>.<artifactId>-<version>/
# 2. puts the AARs' classes on the class path by extracting classes.jar (and libs/*.jar)
#    into <build-dir>/classes (main) or <build-dir>/test-classes (test); Maven resolves a
#    project's dependencies before its first plugin runs, so system-scope deps pointing at
#    files made during the build fail on a clean checkout, while the output folders are
#    always on javac's and surefire's class path.
# 3. runs aapt once over the app's manifest/res plus every AAR's res:
#      -J <build-dir>/generated-sources/r   R.java for the app and for every AAR package
#      -F <build-dir>/android/resources.ap_  binary resources apk read by Robolectric
set -euo pipefail

BASE=$1
TARGET=$2
FRAMEWORK=$3

MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=$BASE/src/main/res
APP_ASSETS=$BASE/src/main/assets
AAR_FILES=$TARGET/aar-files
AAR_DIR=$TARGET/aar
GEN=$TARGET/generated-sources/r
OUT=$TARGET/android

command -v aapt >/dev/null 2>&1 || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install -y android-framework-res" >&2; exit 1; }
[ -f "$MANIFEST" ] || { echo "$MANIFEST not found" >&2; exit 1; }

# Library classes extracted by an earlier run are listed in $LISTS; remove them first so a
# changed or dropped dependency leaves no stale classes behind (no-op on a clean build).
LISTS=$TARGET/aar-extracted
if [ -d "$LISTS" ]; then
  for lst in "$LISTS"/*.lst; do
    [ -e "$lst" ] || continue
    dest=$(head -n 1 "$lst")
    tail -n +2 "$lst" | (cd "$dest" && xargs -r -d '\n' rm -f --)
  done
fi
rm -rf "$AAR_DIR" "$GEN" "$OUT" "$LISTS"
mkdir -p "$AAR_DIR" "$GEN" "$OUT" "$LISTS" "$TARGET/classes" "$TARGET/test-classes"

# unzip a jar's content, leaving out META-INF. unzip exits 11 when an -x pattern matches
# nothing or when nothing is left to extract, so look at the listing first.
unjar() {
  local list
  list=$(unzip -Z1 "$1")
  if ! grep -qv '^META-INF/' <<<"$list"; then
    return 0                                  # e.g. support-v4: an empty umbrella jar
  elif grep -q '^META-INF/' <<<"$list"; then
    unzip -qqo "$1" -d "$2" -x 'META-INF/*'
  else
    unzip -qqo "$1" -d "$2"
  fi
  { echo "$2"; grep -v '^META-INF/' <<<"$list" | grep -v '/$'; } > "$LISTS/$(basename "$(dirname "$1")")-$(basename "$1").lst"
}

res_args=()
pkgs=()
for scope in main test; do
  dest=$TARGET/classes
  [ "$scope" = test ] && dest=$TARGET/test-classes
  for aar in "$AAR_FILES/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$AAR_DIR/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
      unjar "$dir/classes.jar" "$dest"
    fi
    for jar in "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unjar "$jar" "$dest"
    done
    [ "$scope" = main ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
  done
done

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

asset_args=()
[ -d "$APP_ASSETS" ] && asset_args=(-A "$APP_ASSETS")

echo "android-resources: aapt over app res + $(( ${#res_args[@]} / 2 )) AAR res folders; R for $(tr ':' '\n' <<<"$extra" | wc -l) AAR packages"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" \
  -S "$APP_RES" "${res_args[@]}" \
  "${asset_args[@]}" \
  -I "$FRAMEWORK" \
  -J "$GEN" \
  --extra-packages "$extra" \
  -F "$OUT/resources.ap_"
cp "$MANIFEST" "$OUT/AndroidManifest.xml"
