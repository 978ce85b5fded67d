#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied, links the app's
# and the libraries' resources with Debian's aapt into the resource apk that Robolectric reads,
# writes the libraries' R classes, and checks that src/main/java/ch/globus/R.java holds the ids of
# the linked table.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
exploded=$target/aar/exploded
gen=$target/generated-sources/r
rm -rf "$exploded" "$gen"
mkdir -p "$exploded" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

resdirs=()
packages=()
for aar in "$target"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$exploded/$name
  unzip -q -o "$aar" -d "$dir"
  # Test-scope AARs go on the test class path only.
  dest=$target/test-classes
  [ -f "$target/aar/main/$name.aar" ] && dest=$target/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
  [ "$dest" = "$target/classes" ] || continue
  if [ -d "$dir/res" ]; then
    # Debian's aapt knows API 29: drop newer qualifiers, the lStar attribute, the <id/> shorthand
    # and formats given to framework attributes.
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\)' -exec rm -rf {} +
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e '/<attr name="android:lStar"/d' -e 's#<id name="([^"]+)"[^/]*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"/>#<attr name="\1"/>#g' {} +
    resdirs+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # androidx.viewpager's R class is committed with the sources.
    [ -n "$pkg" ] && [ "$pkg" != androidx.viewpager ] && packages+=("$pkg")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${resdirs[@]}" -I "$framework" --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"

# The committed R class is the app's: compare the generated one with it, then set it aside.
mv "$gen/ch/globus/R.java" "$target/aapt-R.java"
python3 - "$base/src/main/java/ch/globus/R.java" "$target/aapt-R.java" <<'EOF'
import re, sys
def ids(path):
    found, kind = {}, None
    for line in open(path):
        m = re.search(r'class (\w+) \{', line)
        if m:
            kind = m.group(1)
        m = re.search(r'int (\w+) ?= ?(0x[0-9a-fA-F]+|\d+);', line)
        if m and kind:
            found[kind + '.' + m.group(1)] = int(m.group(2), 0)
    return found
committed, linked = ids(sys.argv[1]), ids(sys.argv[2])
wrong = [f'{k}: R.java {v:#x}, linked {linked.get(k, 0):#x}' for k, v in committed.items() if linked.get(k) != v]
if wrong:
    sys.exit('R.java ids differ from the linked resources:\n' + '\n'.join(wrong))
EOF

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=ch.globus
EOF

# The native stand-in for gomobile's library (stubs/native), on the machine's own architecture.
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" "$base/stubs/native/gojni.c" -o "$target/native/libgojni.so"
