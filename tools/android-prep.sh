#!/usr/bin/env bash
# Unpack AARs, put their classes on the class path, run aapt, write Robolectric's test_config.properties.
# Called by exec-maven-plugin in generate-sources: android-prep.sh <basedir> <build dir>
set -euo pipefail
BASE=$1; T=$2
ANDROID_JAR=/usr/share/android-framework-res/framework-res.apk
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)

rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/android"

res_args=(-S "$BASE/src/main/res" -S "$BASE/stubs/res")
# the welcome library's stand-in (stubs/java, stubs/res) gets its own R class, as a library would
extra_pkgs=(com.stephentuso.welcome)
for kind in main test; do
  dest="$T/classes"; [ "$kind" = test ] && dest="$T/test-classes"
  for aar in "$T"/aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    # test/ holds every AAR of the test class path; keep only the test-only ones (androidx.test monitor etc.)
    [ "$kind" = test ] && [ -e "$T/aar/main/$name.aar" ] && continue
    x="$T/aar-x/$kind/$name"; mkdir -p "$x"
    unzip -q -o "$aar" -d "$x"
    # library classes (classes.jar + libs/*.jar) straight into the output dir, which javac and surefire both see
    for j in "$x/classes.jar" "$x"/libs/*.jar; do
      # exit 11 = nothing matched (an empty classes.jar, e.g. support-v4's): fine
      [ -f "$j" ] && { unzip -qq -o "$j" -d "$dest" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
    done
    if [ "$kind" = main ]; then
      if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then res_args+=(-S "$x/res"); fi
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
      # R classes for every library package that has resources (R.txt non-empty)
      if [ -n "$pkg" ] && [ -s "$x/R.txt" ]; then extra_pkgs+=("$pkg"); fi
    fi
  done
done

assets_args=()
[ -d "$BASE/src/main/assets" ] && assets_args=(-A "$BASE/src/main/assets")
cp "$BASE/src/main/AndroidManifest.xml" "$T/android/AndroidManifest.xml"

extra=$(IFS=:; echo "${extra_pkgs[*]}")
cmd=(aapt package -f -m --auto-add-overlay
  -M "$T/android/AndroidManifest.xml"
  -I "$ANDROID_JAR"
  "${res_args[@]}" "${assets_args[@]}"
  --extra-packages "$extra"
  -J "$T/generated-sources/r"
  -F "$T/android/resources.ap_")
printf '%q ' "${cmd[@]}" > "$T/android/aapt-command.txt"
# aapt chatters ("nothing matches overlay file ... watch-v20"): keep quiet unless it fails
if ! "${cmd[@]}" > "$T/android/aapt.log" 2>&1; then cat "$T/android/aapt.log" >&2; exit 1; fi

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/android/resources.ap_
android_merged_manifest=$T/android/AndroidManifest.xml
android_custom_package=$APP_PKG
PROPS

# JNI library: the native stand-in in stubs/native builds librtsp_server.so (the name MainActivity loads)
if ls "$BASE"/stubs/native/*.c >/dev/null 2>&1; then
  JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
  mkdir -p "$T/native"
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$T/native/librtsp_server.so" "$BASE"/stubs/native/*.c
fi
