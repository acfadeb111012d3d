#!/bin/bash
# The app's sources for kotlinc: src/main/java copied to $2, less the files named in tools/excluded-sources.txt
# (files that don't compile yet; the list only shrinks, and is empty when the app is whole).
set -euo pipefail
BASE=${1:?basedir}; OUT=${2:?out dir}
rm -rf "$OUT"; mkdir -p "$OUT"
cp -r "$BASE/src/main/java/." "$OUT/"
n=0
while read -r f; do
  f=${f%%#*}; f=$(echo "$f" | xargs)
  [ -n "$f" ] || continue
  rm -f "$OUT/$f"; n=$((n+1))
done < "$BASE/tools/excluded-sources.txt"
echo "app-sources: $(find "$OUT" -name '*.kt' | wc -l) files, $n left out (tools/excluded-sources.txt)"
