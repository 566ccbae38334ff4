#!/usr/bin/env bash
# Puts the classes inside the AARs on the class paths, and builds the resource table with Debian's aapt (v1):
# the app's res first, then each library's, into target/resources.ap_, with one R.java per library package.
# Usage: build/android-res.sh <target dir>
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
aar_dir=$target/aar
res_args=(-S "$root/src/main/res")
packages=()
# These packages' R classes are hand-written in src/main/java and stay as they are.
own_r="androidx.fragment androidx.recyclerview androidx.lifecycle.runtime"

unpack() { # <aar> <classes dir>
  local aar=$1 classes=$2 name out
  name=$(basename "$aar" .aar)
  out=$aar_dir/$name
  [ -d "$out" ] || unzip -qo "$aar" -d "$out"
  mkdir -p "$classes"
  if [ ! -f "$classes/.aar-$name" ]; then
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qqo "$jar" -d "$classes"
    done
    touch "$classes/.aar-$name"
  fi
  if [ -d "$out/res" ] && [ "$classes" = "$target/classes" ]; then
    # aapt v1 can't read aapt2's short id form, nor an attr that only API 31 knows.
    find "$out/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
      -e 's#android:lStar#android_lStar#g' {} +
    res_args+=(-S "$out/res")
    local pkg
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)
    case " $own_r " in *" $pkg "*) ;; *) packages+=("$pkg") ;; esac
  fi
}

mkdir -p "$aar_dir"
for aar in "$target"/aars/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/test-aars/*.aar; do
  [ -f "$target/aars/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

gen=$target/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen" "$target/assets"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -I "$framework" \
  "${res_args[@]}" -A "$target/assets" --extra-packages "$extra" -m -J "$gen" -F "$target/resources.ap_"

# The app's own R is the hand-written one; its ids must be the ones aapt gave (res/values/public.xml pins them).
app_r=$gen/com/galsavel/app/R.java
grep -oE 'int [a-zA-Z_]+ ?= ?0x[0-9a-fA-F]+' "$root/src/main/java/com/galsavel/app/R.java" | tr -d ' ' | sed 's/int//' |
  while IFS== read -r name id; do
    grep -qiE "int $name ?= ?$id;" "$app_r" || { echo "R.$name drifted from $id" >&2; exit 1; }
  done
rm "$app_r"
