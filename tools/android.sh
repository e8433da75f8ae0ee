#!/usr/bin/env bash
# Android steps of the Maven-only build, run by exec-maven-plugin (see the poms).
#
#   android.sh libs --aars A.aar:B.aar --classes DIR --work DIR
#       (android-libs, android-test-libs modules) merges every AAR's classes.jar and
#       libs/*.jar into DIR, the module's own output directory, which Maven then hands to
#       the app module as an ordinary classpath directory.
#
#   android.sh sources --root DIR --out DIR --exclude FILE --buildconfig "K=V ..." SRC...
#       (app module) copies the source roots SRC (relative to --root) into --out, less the
#       files listed in --exclude (paths from --root; '#' starts a comment), and writes
#       BuildConfig.java for the package with each K=V as a String constant; with --kapt-out,
#       a linked copy for kapt less --kapt-drop.
#
#   android.sh res --package P --manifest M --res DIR [--assets DIR] --aars A.aar:B.aar --build-dir DIR [--work DIR]
#       (app module) aapt: R.java for the app package and every AAR package
#       (--extra-packages), app res + every AAR's res as overlays, resources.ap_ for
#       Robolectric, and com/android/tools/test_config.properties pointing at it. AARs are
#       unpacked under --work (default DIR/aar), which the libs steps may share.
#
# Installs Debian's aapt, android-framework-res and unzip when missing (apt-get; as root or
# through sudo), so a fresh machine needs nothing but JDK 17, Maven and bash.
set -euo pipefail

FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
log() { echo "[android] $*" >&2; }
die() { log "ERROR: $*"; exit 1; }

ensure_tools() {
  local need=()
  for t in "$@"; do
    case $t in
      aapt) command -v aapt >/dev/null 2>&1 || need+=(aapt) ;;
      framework-res) [ -f "$FRAMEWORK_RES" ] || need+=(android-framework-res) ;;
      unzip) command -v unzip >/dev/null 2>&1 || need+=(unzip) ;;
    esac
  done
  [ ${#need[@]} -eq 0 ] && return 0
  log "installing Debian packages: ${need[*]}"
  local sudo= out
  [ "$(id -u)" -eq 0 ] || sudo=sudo
  out=$(mktemp)
  if ! { DEBIAN_FRONTEND=noninteractive $sudo apt-get update -qq &&
         DEBIAN_FRONTEND=noninteractive $sudo apt-get install -y -qq --no-install-recommends "${need[@]}"; } >"$out" 2>&1; then
    cat "$out" >&2; rm -f "$out"; die "could not install ${need[*]} with apt-get"
  fi
  rm -f "$out"
}

# unpack_aar <file.aar> <work dir> -> prints the unpacked directory (kept while the .aar is unchanged)
unpack_aar() {
  local aar=$1 dir
  dir=$2/$(basename "$aar" .aar)-$(printf '%s' "$aar" | md5sum | cut -c1-8)
  if [ ! -f "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qqo "$aar" -d "$dir"
    # aapt (v1) knows no <id name=".."/> tag (lifecycle 2.3, savedstate 1.1): <item type="id">.
    # It also rejects a framework attribute re-declared with a format inside a
    # declare-styleable, which aapt2 accepts (constraintlayout 2.0.4 does it):
    #   <attr format="float" name="android:alpha"/>  ->  Attribute "android:alpha" has already been defined
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
        -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' \
        -e 's/<id name="([^"]*)" *\/>/<item type="id" name="\1"\/>/g' {} +
    fi
    touch "$dir/.unpacked"
  fi
  printf '%s\n' "$dir"
}

split_path() { local IFS=:; for p in $1; do [ -n "$p" ] && printf '%s\n' "$p"; done; return 0; }

# merge_jars <dest dir> <jar>... : unzip all jars into dest; META-INF/services files are
# concatenated instead of overwritten; manifests, module-info and multi-release trees dropped.
merge_jars() {
  local dest=$1; shift
  local jar s
  for jar in "$@"; do unzip -qqo "$jar" -d "$dest"; done
  rm -rf "$dest/META-INF/services" "$dest/META-INF/versions" "$dest/META-INF/MANIFEST.MF" "$dest/module-info.class"
  for jar in "$@"; do
    while IFS= read -r s; do
      case $s in META-INF/services/*/|META-INF/services/) continue ;; esac
      mkdir -p "$dest/META-INF/services"
      { unzip -p "$jar" "$s"; echo; } >> "$dest/$s"
    done < <(unzip -Z1 "$jar" 2>/dev/null | grep '^META-INF/services/.' || true)
  done
  if [ -d "$dest/META-INF/services" ]; then
    for s in "$dest"/META-INF/services/*; do
      awk 'NF && !seen[$0]++' "$s" > "$s.tmp" && mv "$s.tmp" "$s"
    done
  fi
}

# merge_aars <list> <dest> <work>
merge_aars() {
  local list=$1 dest=$2 work=$3 stamp aar dir jars=()
  stamp=$dest/META-INF/android-libs.stamp
  local want
  want=$(split_path "$list" | while read -r aar; do printf '%s %s\n' "$aar" "$(stat -c %Y "$aar")"; done)
  if [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$want" ]; then
    log "$dest: up to date"; return 0
  fi
  while read -r aar; do
    dir=$(unpack_aar "$aar" "$work")
    [ -f "$dir/classes.jar" ] && jars+=("$dir/classes.jar")
    for j in "$dir"/libs/*.jar; do [ -f "$j" ] && jars+=("$j"); done
  done < <(split_path "$list")
  mkdir -p "$dest"
  [ ${#jars[@]} -gt 0 ] && merge_jars "$dest" "${jars[@]}"
  mkdir -p "$(dirname "$stamp")"; printf '%s\n' "$want" > "$stamp"
  log "$dest: classes of $(split_path "$list" | wc -l) AARs (${#jars[@]} jars)"
}

cmd_libs() {
  local AARS= CLASSES= WORK=
  while [ $# -gt 0 ]; do
    case "$1" in
      --aars) AARS=$2; shift 2 ;;
      --classes) CLASSES=$2; shift 2 ;;
      --work) WORK=$2; shift 2 ;;
      *) die "libs: unknown argument $1" ;;
    esac
  done
  [ -n "$CLASSES" ] && [ -n "$WORK" ] || die "libs: --classes and --work are required"
  ensure_tools unzip
  merge_aars "$AARS" "$CLASSES" "$WORK"
}

cmd_res() {
  local PACKAGE= MANIFEST= RES= ASSETS= AARS= BUILD= WORK= MIN_SDK=21
  while [ $# -gt 0 ]; do
    case "$1" in
      --package) PACKAGE=$2; shift 2 ;;
      --manifest) MANIFEST=$2; shift 2 ;;
      --res) RES=$2; shift 2 ;;
      --assets) ASSETS=$2; shift 2 ;;
      --aars) AARS=$2; shift 2 ;;
      --build-dir) BUILD=$2; shift 2 ;;
      --work) WORK=$2; shift 2 ;;
      --min-sdk) MIN_SDK=$2; shift 2 ;;
      *) die "res: unknown argument $1" ;;
    esac
  done
  [ -n "$PACKAGE" ] && [ -n "$MANIFEST" ] && [ -n "$RES" ] && [ -n "$BUILD" ] || die "res: --package, --manifest, --res and --build-dir are required"
  ensure_tools aapt framework-res unzip

  local OUT=$BUILD/android GEN=$BUILD/generated-sources/r
  local CFG=$BUILD/generated-test-resources/robolectric/com/android/tools
  rm -rf "$GEN" "$OUT/assets" "$OUT/res-app" "$OUT/resources.ap_"
  mkdir -p "$GEN" "$OUT/assets" "$OUT/res-app" "$CFG"

  # App resources are copied so that forward id references ("@id/x" before x's "@+id/x"),
  # which aapt2 accepts but aapt (v1) rejects ("No resource found that matches the given
  # name"), can be rewritten to "@+id/x" in every XML file outside values*/.
  cp -R "$RES"/. "$OUT/res-app"/
  find "$OUT/res-app" -name '*.xml' ! -path '*/values*' -exec sed -i 's/="@id\//="@+id\//g' {} +

  # The manifest aapt packages and Robolectric reads: Gradle-style ${applicationId}
  # placeholders replaced by the package (library manifests are not merged).
  sed "s/\${applicationId}/$PACKAGE/g" "$MANIFEST" > "$OUT/AndroidManifest.xml"

  # overlay order: app first, then the AARs in Maven's order (dependents before dependencies)
  local res_args=(-S "$OUT/res-app") pkgs=() aar dir pkg n=0
  [ -n "$ASSETS" ] && [ -d "$ASSETS" ] && cp -R "$ASSETS"/. "$OUT/assets"/
  while read -r aar; do
    dir=$(unpack_aar "$aar" "${WORK:-$BUILD/aar}")
    pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    [ -n "$pkg" ] && [ "$pkg" != "$PACKAGE" ] && pkgs+=("$pkg")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
    [ -d "$dir/assets" ] && cp -Rn "$dir/assets"/. "$OUT/assets"/
    n=$((n + 1))
  done < <(split_path "$AARS")

  local extra
  extra=$(printf '%s\n' "${pkgs[@]+"${pkgs[@]}"}" | awk 'NF && !seen[$0]++' | paste -sd: -)
  local cmd=(aapt package -f -m --auto-add-overlay
    -M "$OUT/AndroidManifest.xml" "${res_args[@]}" -A "$OUT/assets"
    -I "$FRAMEWORK_RES" --min-sdk-version "$MIN_SDK"
    -J "$GEN" -F "$OUT/resources.ap_")
  [ -n "$extra" ] && cmd+=(--extra-packages "$extra")
  printf '%q ' "${cmd[@]}" > "$OUT/aapt-command.txt"
  "${cmd[@]}" >&2 || die "aapt failed (command in $OUT/aapt-command.txt)"
  log "aapt: R.java for $PACKAGE + $(printf '%s' "$extra" | tr ':' '\n' | grep -c . || true) library packages from $n AARs -> $OUT/resources.ap_"

  cat > "$CFG/test_config.properties" <<EOF
# written by tools/android.sh; read by Robolectric 4.18 (org.robolectric.internal.DefaultManifestFactory)
android_merged_manifest=$OUT/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$PACKAGE
EOF
}

cmd_sources() {
  local ROOT= OUT= EXCLUDE= CONFIG= PACKAGE= KAPT= KAPT_DROP= d e
  while [ $# -gt 0 ]; do
    case "$1" in
      --root) ROOT=$2; shift 2 ;;
      --out) OUT=$2; shift 2 ;;
      --exclude) EXCLUDE=$2; shift 2 ;;
      --package) PACKAGE=$2; shift 2 ;;
      --buildconfig) CONFIG=$2; shift 2 ;;
      --kapt-out) KAPT=$2; shift 2 ;;
      --kapt-drop) KAPT_DROP=$2; shift 2 ;;
      *) break ;;
    esac
  done
  rm -rf "$OUT"; mkdir -p "$OUT"
  for d in "$@"; do cp -R "$ROOT/$d"/. "$OUT"/; done
  if [ -f "$EXCLUDE" ]; then
    while read -r e _; do
      case $e in ''|'#'*) continue ;; esac
      for d in "$@"; do case $e in "$d"/*) rm -f "$OUT/${e#"$d"/}" ;; esac; done
    done < "$EXCLUDE"
  fi
  local dir=$OUT/${PACKAGE//.//} kv
  mkdir -p "$dir"
  {
    echo "package $PACKAGE;"
    echo "/** Written by tools/android.sh from the app pom's build-config properties. */"
    echo "public final class BuildConfig {"
    for kv in $CONFIG; do echo "  public static final String ${kv%%=*} = \"${kv#*=}\";"; done
    echo "}"
  } > "$dir/BuildConfig.java"
  # kapt's view of the sources lacks the committed copy of a class its processor generates
  if [ -n "$KAPT" ]; then rm -rf "$KAPT"; cp -al "$OUT" "$KAPT"; rm -f "$KAPT/$KAPT_DROP"; fi
  log "sources: $(find "$OUT" -name '*.kt' -o -name '*.java' | wc -l) files in $OUT"
}

case "${1:-}" in
  sources) shift; cmd_sources "$@" ;;
  libs) shift; cmd_libs "$@" ;;
  res) shift; cmd_res "$@" ;;
  *) die "usage: android.sh libs|res|sources [options]" ;;
esac
