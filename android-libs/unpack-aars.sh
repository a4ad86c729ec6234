#!/usr/bin/env bash
# Unpacks every AAR that copy-dependencies put in target/aar-files into target/aars/<artifactId>/ and joins
# each one's classes.jar and libs/*.jar into target/classes, so that the app's compile and test class paths
# see them through this module.
set -euo pipefail
target=$1
JAR=${JAVA_HOME:+$JAVA_HOME/bin/}jar
rm -rf "$target/aars" && mkdir -p "$target/aars" "$target/classes"
for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aars/$name"
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && "$JAR" xf "$aar")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$target/classes" && "$JAR" xf "$jar")
  done
done
rm -rf "$target/classes/META-INF"
