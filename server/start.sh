#!/usr/bin/env bash
# Starts the app's Parse backend on this machine and loads the line's data: PostgreSQL 15 with
# PostGIS, then parse-server on http://localhost:1337/parse/ (the manifest's com.parse.SERVER_URL).
# Safe to run twice. Settings: PARSE_MASTER_KEY (random when unset), PARSE_DB_PASSWORD.
set -e
cd "$(dirname "$0")"
DB_PASSWORD=${PARSE_DB_PASSWORD:-airportlink}
export PARSE_MASTER_KEY=${PARSE_MASTER_KEY:-$(cat .master-key 2>/dev/null || od -An -N16 -tx1 /dev/urandom | tr -d ' \n')}
echo "$PARSE_MASTER_KEY" > .master-key

pg_ctlcluster 15 main start 2>/dev/null || pg_ctlcluster 15 main status >/dev/null
sql() { su postgres -c "psql -qtA -v ON_ERROR_STOP=1 $*"; }
sql "-c \"SELECT 1 FROM pg_roles WHERE rolname = 'parse'\"" | grep -q 1 || sql "-c 'CREATE ROLE parse LOGIN'"
sql "-c \"ALTER ROLE parse PASSWORD '$DB_PASSWORD'\""
sql "-c \"SELECT 1 FROM pg_database WHERE datname = 'airportlink'\"" | grep -q 1 || sql "-c 'CREATE DATABASE airportlink OWNER parse'"
sql "-d airportlink -c 'CREATE EXTENSION IF NOT EXISTS postgis'"

if ! curl -sf http://localhost:1337/parse/health >/dev/null; then
  nohup node_modules/.bin/parse-server --appId YOUR_PARSE_APPLICATION_ID --clientKey YOUR_PARSE_CLIENT_KEY \
    --masterKey "$PARSE_MASTER_KEY" --databaseURI "postgres://parse:$DB_PASSWORD@localhost:5432/airportlink" \
    --port 1337 --mountPath /parse > parse-server.log 2>&1 &
  echo $! > parse-server.pid
  for i in $(seq 60); do curl -sf http://localhost:1337/parse/health >/dev/null && break; sleep 1; done
  curl -sf http://localhost:1337/parse/health >/dev/null || { cat parse-server.log; exit 1; }
fi
node load.js
