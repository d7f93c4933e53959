#!/usr/bin/env bash
# The README's run command: builds, starts the backend replacement when it is not running, and
# starts the app under Robolectric with the device program (device/), which reads one command a
# line from standard input and prints the screen after each. Extra JVM options: DEVICE_OPTS
# (e.g. DEVICE_OPTS=-Drobolectric.logging=stdout shows the app's log).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
mvn -q -B -f "$root/pom.xml" -DskipTests test-compile </dev/null >&2
if [ -x "$root/stubs/server/start.sh" ]; then
  "$root/stubs/server/start.sh" </dev/null >&2 || echo "run.sh: the backend replacement did not start" >&2
fi
mvn -q -B -f "$root/pom.xml" dependency:build-classpath -Dmdep.includeScope=test \
  -Dmdep.outputFile="$root/target/cp.txt" </dev/null >&2
# --add-opens: Robolectric closes file descriptors (BitmapFactory.decodeFile) by reflection into java.io.
exec java --add-opens=java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false \
  -Djdk.net.hosts.file="$root/stubs/hosts" \
  -Djavax.net.ssl.trustStore="$root/stubs/server/target/truststore.p12" \
  -Djavax.net.ssl.trustStorePassword=changeit \
  ${DEVICE_OPTS:-} \
  -cp "$root/target/test-classes:$root/target/classes:$(cat "$root/target/cp.txt")" \
  ru.velronex.shobla.device.Device
