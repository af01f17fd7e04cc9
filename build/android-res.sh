#!/usr/bin/env bash
# Called by the pom at generate-sources: unpacks the AARs (their classes onto the class path), links
# the app's and the AARs' resources with Debian's aapt into R.java and target/mongoose4g.ap_, tells
# Robolectric where they are, and makes the tracker stand-in's self-signed certificate.
# Arguments: framework-res.apk, the app's AARs, the tests' AARs (space-separated lists).
set -euo pipefail
framework=$1
aars=$2
test_aars=$3
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r

unpack() { # aar, classes folder
	local dir=$t/aar/$(basename "$1" .aar)
	mkdir -p "$dir"
	unzip -qo "$1" -d "$dir"
	if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$2"; fi
}

res_args=()
packages=()
for aar in $aars; do
	unpack "$aar" $t/classes
	dir=$t/aar/$(basename "$aar" .aar)
	package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
	# androidx.lifecycle.runtime.R is kept in src/main/java as it is
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [ "$package" != androidx.lifecycle.runtime ]; then
		# this aapt rejects <id name="x"/> and android:lStar
		find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
			-e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
			-e '/android:lStar/d' {} +
		res_args+=(-S "$dir/res")
		packages+=("$package")
	fi
done
for aar in $test_aars; do
	unpack "$aar" $t/test-classes
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
	-I "$framework" -J $t/generated-sources/r -F $t/mongoose4g.ap_ --extra-packages "$extra"

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/mongoose4g.ap_
android_custom_package=com.fw.mongoose4g
EOF

if [ ! -f $t/stub-trust.jks ]; then
	names=api.trackhub.example,www.trackhub.example,app.platform.example,api2.tracker.example,api.tracking.example
	keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.trackhub.example \
		-ext "SAN=dns:${names//,/,dns:}" -keystore $t/stub-tls.jks -storepass changeit -keypass changeit
	keytool -exportcert -alias stub -keystore $t/stub-tls.jks -storepass changeit -file $t/stub.cer
	keytool -importcert -noprompt -alias stub -file $t/stub.cer -keystore $t/stub-trust.jks -storepass changeit
fi
