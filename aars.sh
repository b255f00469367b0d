#!/bin/sh
# Run by pom.xml at generate-sources: unpacks the AARs copied to target/aar/{main,test}, puts their
# classes on the class paths, links the app's resources with the main AARs' into
# target/resources.ap_ (Debian's aapt) and compiles the libraries' R classes.
set -e
cd "$(dirname "$0")"
t=target
res=""
pkgs=""
for kind in main test; do
    dest=$t/classes
    [ $kind = test ] && dest=$t/test-classes
    mkdir -p $dest
    for aar in $t/aar/$kind/*.aar; do
        d=$t/aar-unpacked/$(basename "$aar" .aar)
        rm -rf "$d" && mkdir -p "$d"
        unzip -qo "$aar" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $dest
        [ $kind = test ] && continue
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
        if [ -d "$d/res" ]; then
            # aapt 1 knows neither <id name="x"/> in values files nor android:lStar (API 31).
            for f in "$d"/res/values*/*.xml; do
                [ -f "$f" ] && sed -i -e 's#<id name="\([^"]*\)"[^>]*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' "$f"
            done
            res="$res -S $d/res"
        fi
    done
done
rm -rf $t/gen
mkdir -p $t/gen
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    --extra-packages "${pkgs#:}" -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/gen -F $t/resources.ap_
# The hand-written R.java stays; only the libraries' R classes are compiled here.
rm $t/gen/com/melleno/pdf/splitter/R.java
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
