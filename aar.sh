#!/bin/sh
# Unpacks the AARs in target/aar, puts their classes in target/classes and makes R and
# target/resources.ap_ with aapt from the app's resources and those of the AARs.
set -e
cd "$(dirname "$0")"
rm -rf target/aar-x
mkdir -p target/classes target/generated-sources/r
res=""
packages=""
for aar in target/aar/*.aar
do
	dir=target/aar-x/$(basename "$aar" .aar)
	mkdir -p "$dir"
	unzip -qo "$aar" -d "$dir"
	if [ -f "$dir/classes.jar" ]
	then
		unzip -qo "$dir/classes.jar" -d target/classes
	fi
	if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]
	then
		res="$res -S $dir/res"
		packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
	fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
	--extra-packages "${packages#:}" -I /usr/share/android-framework-res/framework-res.apk \
	-J target/generated-sources/r -F target/resources.ap_
