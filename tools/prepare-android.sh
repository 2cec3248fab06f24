#!/usr/bin/env bash
# Build step that Maven runs in generate-sources. Maven puts no AAR on a class path, so this unpacks
# every AAR's classes into target/classes (test-only AARs into target/test-classes), makes R and the
# resources apk with Debian's aapt, and writes what the test host needs: Robolectric's
# test_config.properties, a certificate and trust store for the analytics server stand-in, and a
# hosts file that points the analytics hosts at this machine.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar/x" "$T/generated-sources/r"

res_args=()
packages=()
for aar in "$T"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/x/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    out="$T/test-classes"
    [ -f "$T/aar/main/$name.aar" ] && out="$T/classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qq -o "$jar" -x 'META-INF/*' -d "$out"
    done
    # Debian's aapt reads neither <id name="..."/> nor android:lStar (not in API 29)
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    fi
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" \
  > "$T/test-classes/com/android/tools/test_config.properties"

if [ ! -f "$T/truststore.jks" ]; then
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.analytics.example \
    -ext SAN=dns:api.analytics.example,dns:api.sdk.example -keystore "$T/server.jks" \
    -storepass changeit -keypass changeit -noprompt
  keytool -exportcert -alias server -keystore "$T/server.jks" -storepass changeit -file "$T/server.cer"
  keytool -importcert -noprompt -alias server -file "$T/server.cer" -keystore "$T/truststore.jks" -storepass changeit
fi
printf '127.0.0.1 localhost api.analytics.example api.sdk.example\n' > "$T/hosts"
