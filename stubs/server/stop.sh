#!/bin/sh
# Backend replacement for the app's server: stops the server that start.sh started.
P="$(cd "$(dirname "$0")" && pwd)/target/server.pid"
[ -f "$P" ] && kill "$(cat "$P")" 2>/dev/null; rm -f "$P"
