#!/usr/bin/env bash
# Stops what start.sh started: parse-server, then PostgreSQL.
cd "$(dirname "$0")"
[ -f parse-server.pid ] && kill "$(cat parse-server.pid)" 2>/dev/null
rm -f parse-server.pid
pg_ctlcluster 15 main stop 2>/dev/null || true
