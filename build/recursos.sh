#!/usr/bin/env bash
# Prepares what Maven can't do by itself for this Android app (run by the pom at generate-sources):
# unpacks the AARs' classes onto the class paths, links the resources with Debian's aapt (R classes
# and target/app.ap_ for Robolectric), and makes the name, key and trust store of the site stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aar/x $T/generated-sources/r $T/site

# AAR classes: compile scope into target/classes, test-only ones into target/test-classes.
res=() pacotes=()
for aar in $T/aar/test/*.aar; do
  nome=$(basename "$aar" .aar); dir=$T/aar/x/$nome
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    destino=$T/test-classes; [ -f "$T/aar/main/$nome.aar" ] && destino=$T/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      # unzip says 11 when a jar holds no file.
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$destino" || [ $? = 11 ]; fi
    done
    # aapt v1 doesn't read <id name="x"/> in values.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
  fi
  if [ -f "$T/aar/main/$nome.aar" ]; then
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -n "$p" ]; then pacotes+=("$p"); fi
  fi
done

# android:lStar and android:dataExtractionRules (API 31) are missing from framework-res of API 29: a
# tiny "android" package declares them with their ids.
mkdir -p $T/lstar/res/values
cat > $T/lstar/AndroidManifest.xml <<'X'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
X
cat > $T/lstar/res/values/public.xml <<'X'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/>
<attr name="dataExtractionRules" format="reference"/><public type="attr" name="dataExtractionRules" id="0x0101063e"/></resources>
X
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -I $FW -F $T/lstar.apk \
  2> >(grep -v "entry count inconsistent" >&2)

aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I $FW -I $T/lstar.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pacotes[*]}")" -J $T/generated-sources/r -F $T/app.ap_ \
  2> >(grep -v -e "is beyond type entryCount" -e "entry count inconsistent" >&2)

# The site stand-in (stubs/site) answers for this name on this machine, with a key of its own.
NOME=imobiliaria.test
if [ ! -f $T/site/servidor.p12 ]; then
  printf '127.0.0.1 %s\n127.0.0.1 localhost\n' $NOME > $T/site/hosts
  keytool -genkeypair -alias site -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$NOME" \
    -ext SAN=dns:$NOME -keystore $T/site/servidor.p12 -storetype PKCS12 -storepass stubsite -keypass stubsite -noprompt 2>/dev/null
  keytool -exportcert -alias site -keystore $T/site/servidor.p12 -storepass stubsite -file $T/site/site.cer 2>/dev/null
  keytool -importcert -alias site -file $T/site/site.cer -keystore $T/site/confianca.p12 -storetype PKCS12 -storepass stubsite -noprompt 2>/dev/null
fi
