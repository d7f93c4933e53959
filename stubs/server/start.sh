#!/bin/sh
# Backend replacement for the app's server: builds it if needed, makes its TLS certificate and the
# app's trust store when missing, starts it in the background unless it already answers, waits for it.
set -e
D=$(cd "$(dirname "$0")" && pwd)
T="$D/target"
JAR="$T/shobla-server.jar"
answers() { curl -s -o /dev/null --max-time 2 http://127.0.0.1/api/users/current/can_send_post; }

if [ ! -f "$JAR" ] || [ -n "$(find "$D/pom.xml" "$D/src" -newer "$JAR" -type f)" ]; then
  for i in 1 2 3; do mvn -q -f "$D/pom.xml" package && break; [ "$i" = 3 ] && exit 1; done
fi

if [ ! -f "$T/keystore.p12" ] || [ ! -f "$T/truststore.p12" ]; then
  rm -f "$T/keystore.p12" "$T/truststore.p12" "$T/server.cer"
  keytool -genkeypair -alias shobla -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.example \
    -ext SAN=dns:api.example,dns:api-stage.example,dns:backend.example,dns:app-api.example,dns:localhost,ip:127.0.0.1 \
    -storetype PKCS12 -keystore "$T/keystore.p12" -storepass changeit -keypass changeit
  keytool -exportcert -rfc -alias shobla -keystore "$T/keystore.p12" -storepass changeit -file "$T/server.cer"
  keytool -importcert -noprompt -alias shobla -file "$T/server.cer" \
    -storetype PKCS12 -keystore "$T/truststore.p12" -storepass changeit
fi

answers && exit 0
nohup java -jar "$JAR" "$T" > "$T/server.log" 2>&1 < /dev/null &
echo $! > "$T/server.pid"
for i in $(seq 60); do
  answers && exit 0
  kill -0 "$(cat "$T/server.pid")" 2>/dev/null || break
  sleep 0.5
done
echo "shobla server did not start; see $T/server.log" >&2
tail -20 "$T/server.log" >&2
exit 1
