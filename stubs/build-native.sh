#!/usr/bin/env bash
# Builds the native stand-in of the spectrometer libraries (stubs/src/main/c) with gcc into the
# folder given as $1. lordano.io.AvantesLib loads them with System.load from
# <working directory>/library/AS161.dll and as_io.dll (ELF shared objects despite the names), so
# build into the library folder of the directory the program (or the test JVM) starts in, e.g.
#   stubs/build-native.sh 001_lordano/work/library   (program run from 001_lordano/work)
#   stubs/build-native.sh 001_lordano/library        (tests run from 001_lordano)
set -euo pipefail
out=${1:?usage: build-native.sh OUTPUT_DIR}
src=$(cd "$(dirname "$0")/src/main/c" && pwd)
if [ -z "${JAVA_HOME:-}" ]; then
  JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p "$out"
gcc -O2 -shared -fPIC -Wall -o "$out/as_io.dll" -Wl,-soname,as_io.dll "$src/as_io.c" -lm
gcc -O2 -shared -fPIC -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  -o "$out/AS161.dll" "$src/as161.c" -L"$out" -l:as_io.dll -Wl,-rpath,'$ORIGIN'
echo "built $out/AS161.dll and $out/as_io.dll"
