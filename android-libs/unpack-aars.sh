#!/usr/bin/env bash
# Unpacks every AAR that copy-dependencies put in target/aar-files into target/aars/<artifactId>/ and joins
# each one's classes.jar and libs/*.jar into target/classes, so that the app's compile and test class paths
# see them through this module. The AARs built on the old support library are jetified first (Jetify.java).
set -euo pipefail
target=$1
jetifier_cp=$2
support_aars=" facebook-core facebook-common facebook-login facebook-applinks audience-network-sdk "
JAR=${JAVA_HOME:+$JAVA_HOME/bin/}jar
rm -rf "$target/aars" && mkdir -p "$target/aars" "$target/classes"
pairs=()
for name in $support_aars; do
  rm -f "$target/$name-jetified.aar"
  pairs+=("$target/aar-files/$name.aar" "$target/$name-jetified.aar")
done
java -cp "$jetifier_cp" "$(dirname "$0")/Jetify.java" "${pairs[@]}"
for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aars/$name"
  rm -rf "$dir" && mkdir -p "$dir"
  # jetifier writes nothing for an AAR that needs no change
  [ -f "$target/$name-jetified.aar" ] && aar="$target/$name-jetified.aar"
  (cd "$dir" && "$JAR" xf "$aar")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$target/classes" && "$JAR" xf "$jar")
  done
done
rm -rf "$target/classes/META-INF"
