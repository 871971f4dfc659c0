#!/usr/bin/env bash
# Build step (run by Maven at generate-sources): unpacks the support AARs, puts their classes on
# the class path, links the app's res with theirs through aapt (R.java for every package) and
# writes Robolectric's test_config.properties.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
main="$base/src/main"
aars="$target/aars"
res_args=()
packages=()
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
for aar in "$aars"/*.aar; do
	dir="$target/aar/$(basename "$aar" .aar)"
	rm -rf "$dir" && mkdir -p "$dir"
	unzip -qo "$aar" -d "$dir"
	# Robolectric's own AARs (androidx.test) belong on the test class path only.
	case "$(basename "$aar")" in androidx.*) out="$target/test-classes" ;; *) out="$target/classes" ;; esac
	[ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
	[ -d "$dir/res" ] && res_args+=(-S "$dir/res")
	if [ -s "$dir/R.txt" ]; then
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
	fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -S "$main/res" "${res_args[@]}" \
	-A "$main/assets" -I /usr/share/android-framework-res/framework-res.apk \
	-J "$target/generated-sources/r" -F "$target/resources.apk" --extra-packages "$extra"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$main/AndroidManifest.xml
android_merged_assets=$main/assets
android_custom_package=com.zalmevia.snap.pic
PROPS
