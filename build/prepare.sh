#!/usr/bin/env bash
# Android steps Maven has no plugin for: unpacks the AARs, builds R with Debian's aapt,
# writes the library R classes and lays out the app sources the build compiles.
# Run by Maven (generate-sources); APP_EXCLUDES holds pom.xml's list of left-out files.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# 1. AARs: classes into target/classes, res kept for aapt.
if [ ! -f $T/aar/.done ] || [ -n "$(find $T/aars -newer $T/aar/.done -name '*.aar' 2>/dev/null)" ]; then
  rm -rf $T/aar && mkdir -p $T/aar $T/classes $T/test-libs
  for a in $T/aars/*.aar; do
    n=$(basename "$a" .aar)
    mkdir -p $T/aar/$n && unzip -qo "$a" -d $T/aar/$n
    case "$n" in
      monitor-*) cp $T/aar/$n/classes.jar $T/test-libs/monitor.jar; rm -rf $T/aar/$n; continue ;;
    esac
    for j in $T/aar/$n/classes.jar $T/aar/$n/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -qo "$j" -d $T/classes -x 'META-INF/MANIFEST.MF' 2>/dev/null || [ $? -eq 11 ]
    done
    # aapt v1 reads neither <id name=""/> nor format= on android: attrs inside declare-styleable.
    if [ -d $T/aar/$n/res ]; then
      find $T/aar/$n/res -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g'
      # Forward @id/ references (material) need the ids declared first.
      ids=$(grep -rhoE '"@id/[A-Za-z0-9_]+"' $T/aar/$n/res --include='*.xml' | sort -u | sed -E 's#"@id/(.*)"#  <item type="id" name="\1"/>#' || true)
      [ -n "$ids" ] && mkdir -p $T/aar/$n/res/values && printf '<resources>\n%s\n</resources>\n' "$ids" > $T/aar/$n/res/values/forward_ids.xml
    fi
  done
  touch $T/aar/.done
fi

# 2. The app's sources less the left-out ones (symbolic links, so errors name the real files).
rm -rf $T/app-src && mkdir -p $T/app-src
printf '%s\n' "${APP_EXCLUDES:-}" | sed -e 's/^[[:space:]]*//' -e 's/[[:space:]]*$//' | grep -v '^$' | sort -u > $T/excluded.txt || true
(cd src/main/java && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's#^\./##' | sort) > $T/all-sources.txt
comm -23 $T/all-sources.txt $T/excluded.txt > $T/included.txt
while read -r f; do
  mkdir -p "$T/app-src/$(dirname "$f")"
  ln -s "$PWD/src/main/java/$f" "$T/app-src/$f"
done < $T/included.txt
rm -rf $T/test-src && mkdir -p $T/test-src
printf '%s\n' "${TEST_EXCLUDES:-}" | sed -e 's/^[[:space:]]*//' -e 's/[[:space:]]*$//' | grep -v '^$' | sort -u > $T/test-excluded.txt || true
(cd src/test/java && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's#^\./##' | sort) | comm -23 - $T/test-excluded.txt |
while read -r f; do
  mkdir -p "$T/test-src/$(dirname "$f")"
  ln -s "$PWD/src/test/java/$f" "$T/test-src/$f"
done
echo "[prepare] first-commit sources compiled: $(git ls-tree -r --name-only "$(git rev-list --max-parents=0 HEAD | tail -n 1)" src/main/java 2>/dev/null | sed 's#^src/main/java/##' | grep -cxFf $T/included.txt || true) of $(wc -l < $T/all-sources.txt) source files (left out: $(wc -l < $T/excluded.txt))"

# 3. R from the app's and the libraries' res.
GEN=$T/generated-sources/r
rm -rf $GEN && mkdir -p $GEN $T/r
resargs=(-S src/main/res)
for d in $T/aar/*/res; do [ -d "$d" ] && resargs+=(-S "$d"); done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" -J $GEN -F $T/res.apk \
  --output-text-symbols $T/r "${resargs[@]}"
python3 build/library_r.py $T/r/R.txt $GEN $T/aar

# 4. Robolectric's view of the app.
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/res.apk
android_custom_package=com.prilavik.one
EOF
