#!/usr/bin/env bash
# Starts the stand-in for the app's backend (REST + STOMP) in the foreground on 127.0.0.1.
# Port: $1, else $PORT, else 18080. Uploads go to $BACKEND_FILES (default: a temp dir).
set -euo pipefail
cd "$(dirname "$0")"
JAR=target/tutorvi-backend.jar
if [ ! -f "$JAR" ] || [ -n "$(find pom.xml src -newer "$JAR" -type f | head -1)" ]; then
    mvn -B -q -f pom.xml package
fi
exec java -DPORT="${1:-${PORT:-18080}}" -jar "$JAR"
