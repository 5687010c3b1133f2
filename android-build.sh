#!/bin/bash
# What Maven can't do for an Android app: the AARs' classes onto the class path, R and the resource apk
# (aapt), and the native engine's stand-in (gcc). Run by Maven with the JDK's home as $1.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/generated-sources/r $T/native
res= packages=
for aar in $T/aars/*.aar; do
    dir=$T/aar/$(basename $aar .aar)
    mkdir -p $dir && unzip -qo $aar -d $dir
    unzip -qo $dir/classes.jar -d $T/classes
    [ -d $dir/res ] && res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res --extra-packages ${packages#:} \
    -I /usr/share/android-framework-res/framework-res.apk -A src/test/assets -J $T/generated-sources/r -F $T/resources.ap_
rm $T/generated-sources/r/me/dravivan/DravivanAndroid/Manifest.java
gcc -shared -fPIC -I"$1/include" -I"$1/include/linux" stubs/native-lib.c -o $T/native/libnative-lib.so
