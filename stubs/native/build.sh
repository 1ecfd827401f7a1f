#!/bin/sh
# Builds the native stand-ins (see the .c files here) for the JVM: sh build.sh <java.home> <outdir>
# Each <name>.c becomes <outdir>/lib<name>.so; libffmpeg links Debian's libavcodec/libswscale/libavutil.
set -e
JH=$1; OUT=$2
[ -f "$JH/include/jni.h" ] || JH=$(dirname "$JH")    # java.home may be <jdk>/jre
[ -f "$JH/include/jni.h" ] || { echo "build.sh: no jni.h under $1" >&2; exit 1; }
SRC=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$OUT"
for f in "$SRC"/*.c; do
	n=$(basename "$f" .c)
	[ "$OUT/lib$n.so" -nt "$f" ] && continue
	LIBS=
	[ "$n" = ffmpeg ] && LIBS=$(pkg-config --cflags --libs libavcodec libswscale libavutil)
	gcc -shared -fPIC -O2 -Wl,--no-undefined -I"$JH/include" -I"$JH/include/linux" \
		-o "$OUT/lib$n.so" "$f" $LIBS
done
