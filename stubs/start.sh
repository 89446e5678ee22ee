#!/usr/bin/env bash
# Starts the CA against the stand-ins, everything in run/: VNN on 127.0.0.1:8090 (its uploads in
# run/vnn), RAs on 127.0.0.2 and 127.0.0.3 port 8080 (RA2_MODE, RA3_MODE: worked, nodata or
# failure), the site of stubs/site.sql and the registry of stubs/registry.txt. Arguments go to
# the CA (force), CA_OPTS to its JVM. Ctrl-C stops them all.
set -e
cd "$(dirname "$0")/.."
mvn -q -B compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
CP=$PWD/target/classes:$(cat target/classpath.txt)
mkdir -p run/logs
cp -n stubs/registry.txt run/registry.txt || true
trap 'kill $(jobs -p) 2>/dev/null' EXIT
trap exit INT TERM
java -cp "$CP" standin.VnnStandIn 8090 run/vnn &
java -cp "$CP" standin.RaStandIn 127.0.0.2 8080 5.1.2 V2-0002 00:11:22:33:44:02 "${RA2_MODE:-worked}" &
java -cp "$CP" standin.RaStandIn 127.0.0.3 8080 5.1.3 V2-0003 00:11:22:33:44:03 "${RA3_MODE:-worked}" &
java -cp "$CP" org.h2.tools.RunScript -url "jdbc:h2:file:$PWD/run/ca" -script stubs/site.sql
cd run
java -Djdk.net.hosts.file=../stubs/hosts $CA_OPTS -cp "$CP" com.cysalio.startup.CollectorAgent "$@" \
    > >(tee logs/stdout.log) 2> >(tee logs/stderr.log >&2) &
wait $!
