#!/bin/sh
# Unpacks the classes of the AAR libraries and compiles the resources with aapt (run by Maven).
set -e
cd "$(dirname "$0")/.."
mkdir -p target/classes
for aar in target/aars/*.aar target/test-aars/*.aar; do
	[ -f "$aar" ] || continue
	dir="${aar%.aar}"
	mkdir -p "$dir"
	unzip -qo "$aar" classes.jar -d "$dir"
done
for dir in target/aars/*/; do
	(cd target/classes && unzip -qo "../../$dir/classes.jar")
done
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
	-I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
