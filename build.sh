#!/usr/bin/env bash
# Builds the engine, its bindings and the stand-in into target/ and runs the tests.
set -eu
cd "$(dirname "$0")"
rm -rf target
go tool gobind -lang=go,java -outdir target/gobind ./src/main/go
cp src/main/java/obvilia/*.java target/gobind/java/obvilia
for f in target/gobind/src/gobind/*_android.[cg]*; do mv "$f" "${f/_android/_jni}"; done
jdk=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
liblog=/usr/lib/$(gcc -dumpmachine)/android
CGO_CFLAGS="-D__GOBIND_ANDROID__ -Wno-incompatible-pointer-types -I$jdk/include -I$jdk/include/linux -I/usr/include/android" \
  CGO_LDFLAGS="-L$liblog -Wl,-rpath,$liblog" go build -buildmode=c-shared -o target/libgojni.so ./target/gobind/src/gobind
go build -o target/probeservices ./stubs/probeservices
for artifact in com.google.android:android:4.1.1.4 junit:junit:4.13.2 org.hamcrest:hamcrest-core:1.3; do
  mvn -q dependency:copy -Dartifact=$artifact -DoutputDirectory=target/lib
done
javac -d target/classes -cp 'target/lib/*' target/gobind/java/*/*.java
javac -d target/test-classes -cp 'target/classes:target/lib/*' src/test/java/*/*.java
java -Djava.library.path=target -cp 'target/classes:target/test-classes:target/lib/*' org.junit.runner.JUnitCore obvilia.ObviliaTest
