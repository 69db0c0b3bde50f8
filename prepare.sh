#!/usr/bin/env bash
# The build steps Maven can't do: unpack the AARs that the pom copied to target/aar, put their classes in
# target/classes, make the resource APK (target/app.apk) and the R classes of the libraries (target/r)
# with Debian's aapt, and make the update site stand-in's key store, which the tests also trust.
set -e
cd target
res=() packages=()
for aar in aar/*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d classes
  [ -f "$dir/res/values/values.xml" ] || continue
  # aapt v1 reads neither the <id> tag nor the API 31 attribute android:lStar.
  sed -i 's/<id name=/<item type="id" name=/g; s/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/' \
    "$dir/res/values/values.xml"
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
capacitor=../node_modules/@capacitor/android/capacitor/src/main
mkdir -p r
aapt package -f -m --auto-add-overlay --non-constant-id -I /usr/share/android-framework-res/framework-res.apk \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res -S $capacitor/res "${res[@]}" \
  -A ../src/main/assets -A $capacitor/assets -F app.apk -J r \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")"
[ -f update-site.p12 ] || keytool -genkeypair -keystore update-site.p12 -storepass changeit -alias update-site \
  -keyalg RSA -validity 3650 -dname CN=nutrition-updates.example -ext san=dns:nutrition-updates.example
