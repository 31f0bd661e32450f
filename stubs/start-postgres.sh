#!/bin/bash
# Starts the stand-in for the database server, which cannot be had here: a plain PostgreSQL listening on
# 127.0.0.1:5444 with superuser enterprisedb (trust auth) and database edb holding stubs/edb-catalog.sql.
# Run as root: bash stubs/start-postgres.sh. Idempotent: does nothing while a server answers on the port.
set -e

PORT=5444
DIR=/tmp/edb-standin-$PORT
SQL="$(cd "$(dirname "$0")" && pwd)/edb-catalog.sql"

if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
BIN=$(dirname "$(ls /usr/lib/postgresql/*/bin/postgres | sort -V | tail -n 1)")

if "$BIN/pg_isready" -q -h 127.0.0.1 -p $PORT -U enterprisedb -d edb; then
    echo "A server already answers on 127.0.0.1:$PORT."
    exit 0
fi

# the postgres user may not be able to read the current folder
cd /tmp
rm -rf "$DIR"
mkdir -p "$DIR"
chown postgres: "$DIR"
runuser -u postgres -- "$BIN/initdb" -D "$DIR/data" -U enterprisedb -A trust -E UTF8 --locale=C >"$DIR/initdb.log"
runuser -u postgres -- "$BIN/pg_ctl" -D "$DIR/data" -l "$DIR/server.log" -w -t 60 \
    -o "-c listen_addresses=127.0.0.1 -p $PORT -c unix_socket_directories=$DIR" start

"$BIN/psql" -X -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -p $PORT -U enterprisedb -d postgres -c "CREATE DATABASE edb"
# fed through stdin, so the postgres user need not read the repository
"$BIN/psql" -X -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -p $PORT -U enterprisedb -d edb <"$SQL"
echo "Server ready on 127.0.0.1:$PORT (data and log in $DIR)."
