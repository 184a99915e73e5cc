#!/usr/bin/env bash
# Unpacks the support library's AARs that Maven copied to target/aars, puts their classes on the
# class path (target/classes) and builds R and the resource package with Debian's aapt.
# Run by Maven in generate-sources; the argument is the project's base directory.
set -euo pipefail
base=$1
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
resdirs=()
packages=()
for aar in "$target"/aars/*.aar; do
	dir=$target/aar/$(basename "$aar" .aar)
	mkdir -p "$dir"
	(cd "$dir" && jar xf "$aar")
	if [ -f "$dir/classes.jar" ]; then
		(cd "$target/classes" && jar xf "$dir/classes.jar")
	fi
	if [ -d "$dir/res" ]; then
		resdirs+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done

assets=()
if [ -d "$base/src/main/assets" ]; then
	assets=(-A "$base/src/main/assets")
fi

aapt package -f -m -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
	-S "$base/src/main/res" "${resdirs[@]}" --auto-add-overlay \
	--extra-packages "$(IFS=:; echo "${packages[*]}")" "${assets[@]}" \
	-I "$framework" -F "$target/resources.ap_"

# Robolectric finds the app's resources through this file on the test class path.
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.bradator.sajjansinghrangrootnewsongs
EOF
