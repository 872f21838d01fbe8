#!/usr/bin/env bash
# The start: builds the app, runs the company-server stand-in on 127.0.0.1:8089 (the app's default server
# URL, R.string.app_baseurl) and runs the app in its host, Robolectric, from the launcher (LoginActivity).
# Type commands at the prompt (tap <id|text>, type <id> <text>, back, wait [s], signin <user> <password>,
# screen, quit); pictures of the screens go to target/screens/.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >/dev/null
CP="target/test-classes:target/classes:$(cat target/classpath.txt):target/test-libs/monitor.jar"
java -cp "$CP" com.prilavik.one.backend.BackendServer 8089 > target/backend.log 2>&1 &
BACKEND=$!
trap 'kill $BACKEND 2>/dev/null' EXIT
java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.bindRealServices=true -cp "$CP" org.junit.runner.JUnitCore com.prilavik.one.start.StartApp
