#!/usr/bin/env bash
# Starts the stand-ins (unless they already run) and the app on a Robolectric device that is worked
# from standard input (stubs/host/DeviceDriver.kt). Run it again in a second terminal for the other
# device (a tablet and a caregiver's phone), on the same stand-ins.
#   bash tools/device.sh [ACTIVITY_CLASS]        (default: the launcher)
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test \
  -Dmdep.outputFile=target/device.classpath >&2
cp="target/test-classes:target/classes:$(cat target/device.classpath)"
jvm=(-Drobolectric.usePreinstrumentedJars=false -Djavax.net.ssl.trustStore=target/stubs/haa-stub.p12
     -Djavax.net.ssl.trustStorePassword=haa-stub -Djavax.net.ssl.trustStoreType=PKCS12)
up() { (exec 3<>/dev/tcp/127.0.0.1/8443) 2>/dev/null; }
if ! up; then
  java "${jvm[@]}" -cp "$cp" stubs.StubsKt > target/stubs/stand-ins.log 2>&1 &
  trap 'kill $! 2>/dev/null' EXIT
  for _ in $(seq 120); do up && break; sleep 0.5; done
  echo "stand-ins: https://localhost:8443 (server), http://127.0.0.1:8080 (box); log in target/stubs/stand-ins.log" >&2
fi
java "${jvm[@]}" -Dhaa.server=https://localhost:8443 ${1:+-Dhaa.activity=$1} -cp "$cp" stubs.DeviceDriverKt
