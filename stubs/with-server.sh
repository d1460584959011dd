#!/usr/bin/env bash
# Runs a command with the stand-in server (stubs/server/StubServer.java) up on 127.0.0.1:80 and :443,
# then stops the server and exits with the command's exit code. Run from the project root:
#   bash stubs/with-server.sh mvn -B test
# Makes target/stub.p12 first when missing: the server's TLS key, also the app JVM's trust store
# (pom argLine). Server log: target/stub-server.log. Ports: STUB_HTTP_PORT / STUB_HTTPS_PORT.
set -u
cd "$(dirname "$0")/.." || exit 1
http=${STUB_HTTP_PORT:-80} https=${STUB_HTTPS_PORT:-443} ks=target/stub.p12
mkdir -p target
if [ ! -s "$ks" ]; then
  out=$(keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
    -keystore "$ks" -storepass changeit -keypass changeit -dname "CN=www.calendar-service.example" \
    -ext "SAN=dns:www.calendar-service.example,dns:www.google.com,dns:www.service.example,dns:www.spotguide.example,dns:www.lifeguide.example" 2>&1) || { echo "with-server: keytool failed: $out" >&2; exit 1; }
fi
answers() { [ "$1" != 0 ] && (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
up() { { [ "$http" = 0 ] || answers "$http"; } && { [ "$https" = 0 ] || answers "$https"; }; }
if up; then exec "$@"; fi   # a stand-in server already answers: use it
if answers "$http" || answers "$https"; then
  echo "with-server: port $http or $https is already taken; stop that server first" >&2; exit 1
fi
java stubs/server/StubServer.java "$http" "$https" >target/stub-server.log 2>&1 &
pid=$!
trap 'kill "$pid" 2>/dev/null; wait "$pid" 2>/dev/null' EXIT
for _ in $(seq 1 120); do   # at most ~60 s: the source launcher compiles first
  up && break
  if ! kill -0 "$pid" 2>/dev/null; then echo "with-server: server died:" >&2; cat target/stub-server.log >&2; exit 1; fi
  sleep 0.5
done
up || { echo "with-server: server did not answer" >&2; cat target/stub-server.log >&2; exit 1; }
"$@"
exit $?
