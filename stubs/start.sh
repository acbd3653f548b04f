#!/usr/bin/env bash
# Starts the app: builds if needed, then the device stand-in (stubs/device) starts the league-server
# stand-in (stubs/server) on 127.0.0.1 and runs MainActivity in Robolectric, reading commands from
# standard input (see README).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -DexcludeTypes=aar >&2
u=target/update
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.util.concurrent=ALL-UNNAMED \
  -Djdk.net.hosts.file=$u/hosts -Djavax.net.ssl.trustStore=$u/truststore.p12 -Djavax.net.ssl.trustStorePassword=bastion-build -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" org.junit.runner.JUnitCore device.Device
