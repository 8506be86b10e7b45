#!/bin/sh
# Builds the stand-in for lib/libheif_java.so (loaded by com.norlarix.libheif.HeifContext from user.dir).
# usage: build.sh [dir]  -> dir/lib/libheif_java.so (default dir: current directory)
# Needs (Debian): gcc, openjdk-17-jdk-headless, libheif-dev, libjpeg62-turbo-dev.
set -e
OUT="${1:-.}/lib"
JDK=$(ls -d /usr/lib/jvm/java-17-openjdk-* | head -n 1)
mkdir -p "$OUT"
gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" \
    -o "$OUT/libheif_java.so" "$(dirname "$0")/heif_java.c" -lheif -ljpeg
