#!/usr/bin/env bash
# Android build step for Maven (run by maven-antrun-plugin in generate-sources):
#  - unpacks every AAR listed in target/aar-main.txt / target/aar-test.txt
#    (written by dependency:build-classpath) and extracts classes.jar + libs/*.jar
#    into target/classes (app scope) or target/test-classes (test-only AARs);
#  - compiles src/main/res + every AAR's res/ with aapt v1 into target/app.ap_
#    and generates R.java for the app and for each library package;
#  - writes the test_config.properties that Robolectric reads (binary resources mode);
#  - builds the JNI stand-in of the app's native library zznote into <build dir>/native;
#  - rewrites album and ucrop, built on the old support library, to androidx with Jetifier
#    (as a Gradle build does) before unpacking them.
# usage: build-android.sh <project dir> <build dir> <Jetifier class path>
set -euo pipefail
BASE=$1
OUT=$2
JETIFIER_CP=$3
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if [ ! -x /usr/bin/aapt ] || [ ! -f "$FRAMEWORK" ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res
fi

rm -rf "$OUT/aar" "$OUT/generated-sources/r"
mkdir -p "$OUT/aar" "$OUT/generated-sources/r" "$OUT/classes" "$OUT/test-classes"

res=(-S "$BASE/src/main/res")   # app resources first: first match wins
assets=()
if [ -d "$BASE/src/main/assets" ]; then assets+=(-A "$BASE/src/main/assets"); fi
pkgs=()

unpack() { # $1 = file with ':'-separated AAR paths, $2 = class output dir
  local aar dir jar
  [ -s "$1" ] || return 0
  IFS=: read -r -a aars < "$1" || true   # file has no trailing newline
  for aar in "${aars[@]}"; do
    if [[ "$aar" == */com/yanzhenjie/album/* || "$aar" == */com/yalantis/ucrop/* ]]; then
      java -cp "$JETIFIER_CP" "$OUT/Jetify.java" "$aar" "$OUT/jetified/$(basename "$aar")"
      aar="$OUT/jetified/$(basename "$aar")"
    fi
    dir="$OUT/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
    if [ -d "$dir/assets" ]; then assets+=(-A "$dir/assets"); fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    if [[ "$aar" == */com/android/support/* ]]; then
      # the support library (under album and ucrop) declares the same attrs as androidx and
      # material in older formats, which aapt refuses: its R is generated from the androidx
      # resources of the same names
      if [ -d "$dir/res" ]; then pkgs+=("$pkg"); fi
      continue
    fi
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
      # rewrite syntax that aapt2 accepts but aapt v1 rejects into aapt v1 equivalents:
      #   values: <id name="x"/>                      -> <item type="id" name="x"/>
      #   values: <attr format="f" name="android:x"/> -> <attr name="android:x"/> (in declare-styleable)
      #   layouts: forward reference "@id/x"          -> "@+id/x"
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)" ?/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
      find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
      res+=(-S "$dir/res")
      pkgs+=("$pkg")
    fi
  done
}
mkdir -p "$OUT/jetified"
cat > "$OUT/Jetify.java" <<'EOF'
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.util.Collections;

/** Jetify <from.aar> <to.aar>: the support library's names rewritten to androidx. */
public class Jetify {
    public static void main(String[] args) {
        Processor processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, false, null);
        processor.transform2(Collections.singleton(new FileMapping(new File(args[0]), new File(args[1]))), false, false);
    }
}
EOF
unpack "$OUT/aar-main.txt" "$OUT/classes"
unpack "$OUT/aar-test.txt" "$OUT/test-classes"

extra=()   # one R.java per library package that has resources
if [ ${#pkgs[@]} -gt 0 ]; then
  extra=(--extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -s -d:)")
fi
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${res[@]}" ${assets[@]+"${assets[@]}"} ${extra[@]+"${extra[@]}"} \
  -J "$OUT/generated-sources/r" \
  -F "$OUT/app.ap_"

# Robolectric (binary resources mode) reads this from the test class path
mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/app.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -n1)
EOF

# stand-in for the app's native library libzznote (stubs/jni/zznote.c)
JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$OUT/native"
gcc -shared -fPIC -I"$JDK/include" -I"$JDK/include/linux" \
  -o "$OUT/native/libzznote.so" "$BASE/stubs/jni/zznote.c"
