#!/usr/bin/env bash
# Stand-in for the app's server, written for local runs and tests: compiles the server (JDK only)
# into target/stub-server/classes-<pid> and starts it on 127.0.0.1.
#   bash stubs/server/run.sh [httpPort] [httpsPort]      (default 8089 8443; 0 = any free port)
# On start it makes (once) a self-signed key with keytool, a JKS trust store and a PEM certificate in
# target/stub-server/, writes target/stub-server/urls.properties (the app's -D settings and the
# ports) and prints a line starting with READY. Stop it with Ctrl-C or by killing its process.
set -euo pipefail
here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
root="$(cd "$here/../.." && pwd)"
out="$root/target/stub-server"
mkdir -p "$out"
# one class folder per run (named by this process id, which exec keeps); drop those of ended runs
for old in "$out"/classes-*; do
	[ -d "$old" ] && ! kill -0 "${old##*-}" 2>/dev/null && rm -rf "$old"
done
classes="$out/classes-$$"
javac -nowarn -encoding UTF-8 -d "$classes" "$here"/*.java
exec java -Djava.awt.headless=true \
	-Dzenveria.stub.dir="$out" \
	-Dzenveria.stub.catalogue="$here/catalogue.xml" \
	-cp "$classes" server.StubServer "${1:-8089}" "${2:-8443}"
