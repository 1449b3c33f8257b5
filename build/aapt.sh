#!/usr/bin/env bash
# Run by the build (generate-sources): unpacks the aars that Maven copied to target/aars (their classes
# into target/classes, their res/ and package names to aapt), makes R and target/resources.ap_ with aapt,
# and makes what the rewards stand-in needs: its key pair (also the tests' trust store) and a hosts file.
set -e
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/generated-sources/r $t/aar-x
res=(); pkgs=()
for aar in $t/aars/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $t/classes
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_

[ -f $t/stand-in.p12 ] || keytool -genkeypair -alias rewards -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=api.rewards.example -ext SAN=dns:api.rewards.example -storetype PKCS12 \
  -keystore $t/stand-in.p12 -storepass changeit -keypass changeit
printf '127.0.0.1 api.rewards.example localhost\n' > $t/hosts
