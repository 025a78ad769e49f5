#!/bin/sh
# Starts the stand-ins on loopback (web API on 18080 serving a fresh copy of src/test/resources/api,
# SEFAZ on 443, so as root) and then the program, or the class named as the first argument, with
# the Windows certificate store stand-in, the SEFAZ host names and stubs/classpath (settings and
# trust store for the stand-ins) on its classpath. Needs a display: xvfb-run -a stubs/run.sh
set -e
cd "$(dirname "$0")/.."
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
rm -rf target/run-api && cp -r src/test/resources/api target/run-api
mkdir -p NFe MDFe
java -cp target/classes stubs.ApiStub target/run-api 18080 &
API=$!
java -cp target/classes stubs.SefazStub 443 &
SEFAZ=$!
trap 'kill $API $SEFAZ' EXIT
sleep 2
java -Djava.security.properties=stubs/java.security -Djdk.net.hosts.file=stubs/hosts \
  -cp "stubs/classpath:target/classes:$(cat target/classpath.txt)" "${1:-Aplicacao.frmTray}"
