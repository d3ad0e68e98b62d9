#!/usr/bin/env bash
# Starts the content and sync stand-ins on this machine, launches the app under Robolectric
# (the manifest's launcher activity: its first screen's texts printed, a screenshot saved to
# target/start.png) and stops the stand-ins again.
cd "$(dirname "$0")"
data=$(mktemp -d)
python3 -m http.server 8000 --bind 127.0.0.1 --directory stubs/content >/dev/null 2>&1 &
content=$!
java stubs/sync/SyncServer.java 42430 "$data" >/dev/null &
sync=$!
trap 'kill $content $sync; rm -rf "$data"' EXIT
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
