#!/bin/bash
# Runs in generate-sources (exec-maven-plugin), after maven-dependency-plugin:copy-dependencies copied every AAR
# of the build to target/aars/main/*.aar (compile+runtime scope) and target/aars/test/*.aar (test-only).
#  0. each AAR is unzipped to target/aar/{main,test}/<name>/
#  1. AAR classes.jar (+ libs/*.jar) -> target/classes (main) / target/test-classes (test-only), so they are
#     on kotlinc's/javac's compile class path and on surefire's test class path. META-INF/services files are merged.
#  2. Debian aapt links app + AAR resources against framework-res.apk in ONE run:
#       -J target/generated-sources/r  R.java for com.example.robo AND every AAR package (--extra-packages)
#       -F target/robo/resources.ap_    compiled resources for Robolectric (android_resource_apk)
#     Same run => the ids in R.java and in resources.ap_ agree.
#     -M is src/test/AndroidManifest.xml when present (see below).
#  3. target/robo/AndroidManifest.xml = copy of that manifest (android_merged_manifest).
set -euo pipefail
BASE=${1:?basedir}; T=${2:?build dir}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
OUT=$T/robo; GEN=$T/generated-sources/r
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }
rm -rf "$OUT" "$GEN"; mkdir -p "$OUT" "$GEN" "$T/classes" "$T/test-classes"

# ---- 0. unzip AARs
rm -rf "$T/aar"
for scope in main test; do
  mkdir -p "$T/aar/$scope"
  for a in "$T/aars/$scope"/*.aar; do
    [ -f "$a" ] || continue
    unzip -qo "$a" -d "$T/aar/$scope/$(basename "$a" .aar)"
  done
done

# ---- 1. classes
svc=$(mktemp -d)
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  rm -rf "$svc"/*; n=0
  for d in "$T/aar/$scope"/*/; do
    [ -d "$d" ] || continue
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -qo "$j" -d "$dest"
      # several jars may carry the same META-INF/services file: collect all, merged below
      if unzip -Z1 "$j" 2>/dev/null | grep -q '^META-INF/services/.'; then
        tmp=$(mktemp -d); unzip -qo "$j" 'META-INF/services/*' -d "$tmp"
        for f in "$tmp"/META-INF/services/*; do [ -f "$f" ] && { cat "$f"; echo; } >> "$svc/$(basename "$f")"; done
        rm -rf "$tmp"
      fi
      n=$((n+1))
    done
  done
  if ls "$svc"/* >/dev/null 2>&1; then
    mkdir -p "$dest/META-INF/services"
    for f in "$svc"/*; do grep -v '^\s*$' "$f" | sort -u > "$dest/META-INF/services/$(basename "$f")"; done
  fi
  echo "android-prepare: $n AAR jars -> $dest"
done
rm -rf "$svc"

# ---- 2. resources + R
# Robolectric (binary resources mode) parses the manifest compiled INTO resources.ap_, so that one must be the
# test manifest: src/main/AndroidManifest.xml hand-merged with the AAR entries tests need (src/test/AndroidManifest.xml).
MANIFEST=$BASE/src/main/AndroidManifest.xml
[ -f "$BASE/src/test/AndroidManifest.xml" ] && MANIFEST=$BASE/src/test/AndroidManifest.xml
# AAR resources are written for aapt2; make them digestible for Debian's aapt (v1):
#   <id name="x"/>  ->  <item type="id" name="x"/>
for d in "$T/aar/main"/*/res "$T/aar/test"/*/res; do
  [ -d "$d" ] || continue
  find "$d" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i \
    -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<id name="\([^"]*\)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g'
done
#   framework attributes newer than framework-res.apk (API 29), e.g. android:lStar (API 31), are dropped
#   ("In <declare-styleable> ColorStateListItem, unable to find attribute android:lStar")
"$AAPT" dump resources "$FRAMEWORK" 2>/dev/null | sed -n 's#.*spec resource 0x[0-9a-f]* android:attr/\([A-Za-z0-9_]*\).*#\1#p' | sort -u > "$OUT/framework-attrs.txt"
used=$(for d in "$T/aar/main"/*/res "$T/aar/test"/*/res; do [ -d "$d" ] && grep -rhoE '(android:[A-Za-z0-9_]+=|name="android:[A-Za-z0-9_]+")' "$d" || true; done \
       | sed -E 's/.*android:([A-Za-z0-9_]+).*/\1/' | sort -u)
for a in $(comm -23 <(echo "$used") "$OUT/framework-attrs.txt"); do
  echo "android-prepare: dropping android:$a (not in $(basename "$FRAMEWORK"))"
  for d in "$T/aar/main"/*/res "$T/aar/test"/*/res; do
    [ -d "$d" ] || continue
    { grep -rlE "android:$a\b" "$d" || true; } | xargs -r sed -i -E \
      -e "s#<attr name=\"android:$a\"[[:space:]]*/>##g" \
      -e "s#<item name=\"android:$a\">[^<]*</item>##g" \
      -e "s#[[:space:]]android:$a=\"[^\"]*\"##g"
  done
done
res=(-S "$BASE/src/main/res")      # first -S wins on duplicates: app before libraries
pkgs=()
for d in "$T/aar/main"/*/ "$T/aar/test"/*/; do
  [ -d "$d" ] || continue
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ -s "$d/R.txt" ] && pkgs+=("$p")
  fi
done
# assets: aapt (v1) takes one -A; merge AAR assets, then the app's (app wins)
rm -rf "$OUT/assets"; mkdir -p "$OUT/assets"
for d in "$T/aar/main"/*/assets "$T/aar/test"/*/assets "$BASE/src/main/assets"; do
  [ -d "$d" ] && cp -r "$d"/. "$OUT/assets"/
done
assets=(); [ -n "$(ls -A "$OUT/assets")" ] && assets=(-A "$OUT/assets")
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
echo "android-prepare: ${#res[@]} res args, R for the app + $(echo "$extra" | tr ':' '\n' | wc -l) library packages"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${res[@]}" ${assets[@]+"${assets[@]}"} -I "$FRAMEWORK" \
  -J "$GEN" ${extra:+--extra-packages "$extra"} -F "$OUT/resources.ap_"

# ---- 3. manifest for Robolectric (text copy; the binary one inside resources.ap_ is what its PackageManager parses)
cp "$MANIFEST" "$OUT/AndroidManifest.xml"
echo "android-prepare: done ($(find "$GEN" -name R.java | wc -l) R.java files)"
