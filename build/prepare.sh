#!/bin/bash
# Build step run by Maven (antrun, generate-sources): unpacks the AARs' classes, links the resources with
# Debian's aapt (R for the app and every library package, and the resources apk that Robolectric reads),
# stages src/main/java less R.java and the files that README.md lists as left out (plus the LibVLC stand-in of
# stubs/libvlc), and makes the stub server's key store and trust store once.
set -euo pipefail
T=$1; PASS=$2
FW=/usr/share/android-framework-res/framework-res.apk

# 1. AAR classes: runtime ones into target/classes, test-only ones into target/test-classes.
unpack() { # aar dest
  local tmp; tmp=$(mktemp -d); (cd "$tmp" && jar xf "$1")
  for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do [ -f "$j" ] && (cd "$2" && jar xf "$j"); done
  rm -rf "$tmp"
}
if [ ! -f "$T/aar/.unpacked" ]; then
  mkdir -p "$T/classes" "$T/test-classes"
  for a in "$T"/aar/main/*.aar; do
    case "$(basename "$a")" in libvlc-*) continue;; esac   # stubs/libvlc stands in for it
    unpack "$a" "$T/classes"
  done
  for a in "$T"/aar/test/*.aar; do [ -f "$T/aar/main/$(basename "$a")" ] || unpack "$a" "$T/test-classes"; done
  for d in "$T/classes/META-INF" "$T/test-classes/META-INF"; do
    [ -d "$d" ] && find "$d" -mindepth 1 -maxdepth 1 ! -name '*.kotlin_module' ! -name services -exec rm -rf {} +
  done
  touch "$T/aar/.unpacked"
fi

# 2. Resources: each library's res, rewritten for aapt 1 and the API 29 framework, then one link.
RES="$T/aar-res"; rm -rf "$RES" "$T/generated-sources/aapt"; mkdir -p "$RES" "$T/generated-sources/aapt"
args=(); pkgs=()
for a in "$T"/aar/main/*.aar; do
  n=$(basename "$a" .aar); d="$RES/$n"; mkdir -p "$d"
  (cd "$d" && jar xf "$a" AndroidManifest.xml R.txt res 2>/dev/null) || true
  [ -s "$d/R.txt" ] || continue
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  [ -d "$d/res" ] || continue
  find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
  args+=(-S "$d/res")
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J "$T/generated-sources/aapt" -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  "${assets[@]}" --auto-add-overlay --extra-packages "$extra" -I "$FW" -F "$T/app.ap_"

# 3. Staged sources: src/main/java less the committed R.java (aapt's R replaces it) and the excluded files.
S="$T/staged-src"; rm -rf "$S" "$T/classes/com/dorvera" "$T/classes/org/videolan"; mkdir -p "$S"
cp -r src/main/java/. "$S/"
rm -f "$S/com/dorvera/tv/R.java"
sed -n '/<!-- excluded:start -->/,/<!-- excluded:end -->/p' README.md | { grep '^com/' || true; } | while read -r f; do rm -f "$S/$f"; done
[ -d stubs/libvlc ] && cp -r stubs/libvlc/. "$S/"

# 4. The stub server's certificate, for every host name of stubs/hosts (made once).
if [ ! -f "$T/stub-truststore.p12" ] && [ -f stubs/hosts ]; then
  san=$(awk '/^[^#]/{for(i=2;i<=NF;i++) printf "%sdns:%s", (n++?",":""), $i}' stubs/hosts)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub -ext "SAN=$san" \
    -storetype PKCS12 -keystore "$T/stub-keystore.p12" -storepass "$PASS" -keypass "$PASS" >/dev/null 2>&1
  keytool -exportcert -rfc -alias stub -keystore "$T/stub-keystore.p12" -storepass "$PASS" -file "$T/stub.pem" >/dev/null 2>&1
  keytool -importcert -noprompt -alias stub -file "$T/stub.pem" -storetype PKCS12 \
    -keystore "$T/stub-truststore.p12" -storepass "$PASS" >/dev/null 2>&1
fi
