#!/usr/bin/env bash
# Builds the native library's stand-in (stubs/native) for this machine into target/native.
set -euo pipefail
cd "$(dirname "$0")/.."
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p target/native
gcc -O2 -shared -fPIC -I"$JH/include" -I"$JH/include/linux" -o target/native/libvaultexplorer.so stubs/native/*.c -lm
