#!/usr/bin/env bash
# Builds the bindings into target/gobind/java (the tracked Java over the generated copies),
# the engine into target/libgojni.so and the probe services stand-in into target/probeservices.
set -eu
cd "$(dirname "$0")"
rm -rf target/gobind
go tool gobind -lang=go,java -outdir target/gobind ./src/main/go
cp src/main/java/obvilia/*.java target/gobind/java/obvilia
for f in target/gobind/src/gobind/*_android.[cg]*; do mv "$f" "${f/_android./_jni.}"; done
l=/usr/lib/$(gcc -dumpmachine)/android
CGO_CFLAGS="-D__GOBIND_ANDROID__ -Wno-incompatible-pointer-types -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -I/usr/include/android" \
  CGO_LDFLAGS="-L$l -Wl,-rpath,$l" go build -buildmode=c-shared -o target/libgojni.so ./target/gobind/src/gobind
go build -o target/probeservices ./stubs/probeservices
