#!/bin/sh
# Builds the stand-in for lib/CMUtilSo.so (loaded by cc.cume.utilso.CMUtilSo from user.dir).
# usage: build.sh [dir]  -> dir/lib/CMUtilSo.so (default dir: current directory)
# Needs (Debian): gcc, openjdk-17-jdk-headless.
set -e
OUT="${1:-.}/lib"
JDK=$(ls -d /usr/lib/jvm/java-17-openjdk-* | head -n 1)
mkdir -p "$OUT"
gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" \
    -o "$OUT/CMUtilSo.so" "$(dirname "$0")/cmutilso.c"
