#!/usr/bin/env bash
# The start: builds the app, runs the company-server stand-in on 127.0.0.1:8089 (the app's default server
# URL, R.string.app_baseurl) and runs the app in its host, Robolectric, from the launcher (LoginActivity).
# Type commands at the prompt (tap <n|id|text>, type <n|id> <text>, scroll <n|id> [up], back, wait [s],
# signin <user> <password>, screen, quit); pictures of the screens go to target/screens/. START_JAVA_OPTS
# is passed to the app's JVM (e.g. -Drobolectric.logging=stdout to see the app's log).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test </dev/null >/dev/null
CP="target/test-classes:target/classes:$(cat target/classpath.txt):target/test-libs/monitor.jar"
java -cp "$CP" com.prilavik.one.backend.BackendServer 8089 > target/backend.log 2>&1 &
BACKEND=$!
trap 'kill $BACKEND 2>/dev/null' EXIT
# java.io is opened for Robolectric's ParcelFileDescriptor (the camera and the zoomed picture: it writes its picture through the app's FileProvider).
java ${START_JAVA_OPTS:-} --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Drobolectric.bindRealServices=true -cp "$CP" org.junit.runner.JUnitCore com.prilavik.one.start.StartApp
