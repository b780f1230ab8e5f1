#!/usr/bin/env bash
# Starts the backend stand-in (see index.js) on http://127.0.0.1:1337/parse: a private PostgreSQL 15
# + PostGIS cluster on 127.0.0.1:55432 and node index.js, both kept in run/. Runs as root; idempotent:
# it returns at once when the server already answers.
set -e
DIR=$(cd "$(dirname "$0")" && pwd)
RUN=$DIR/run
PGPORT=55432
PGBIN=/usr/lib/postgresql/15/bin
HEALTH=http://127.0.0.1:1337/parse/health

curl -sf "$HEALTH" >/dev/null && exit 0

[ -d "$DIR/node_modules" ] || (cd "$DIR" && npm ci --ignore-scripts --no-audit --no-fund --loglevel=error)
cd /  # the postgres user may not be allowed into the caller's directory

mkdir -p "$RUN"
if [ ! -e "$RUN/pg" ]; then
    # The postgres user must reach the cluster; if it cannot pass through this checkout, keep it in /var/tmp.
    if runuser -u postgres -- test -x "$RUN"; then mkdir "$RUN/pg"; else ln -s "$(mktemp -d /var/tmp/delfast-pg.XXXXXX)" "$RUN/pg"; fi
    chown postgres:postgres "$(readlink -f "$RUN/pg")"
fi
PG=$(readlink -f "$RUN/pg")
if [ ! -f "$PG/data/PG_VERSION" ]; then
    rm -rf "$PG/data"
    runuser -u postgres -- $PGBIN/initdb -D "$PG/data" -U postgres --auth=trust -E UTF8 --locale=C.UTF-8 >/dev/null
fi
if ! runuser -u postgres -- $PGBIN/pg_ctl -D "$PG/data" status >/dev/null; then
    runuser -u postgres -- $PGBIN/pg_ctl -D "$PG/data" -l "$PG/pg.log" -w -t 60 \
        -o "-p $PGPORT -c listen_addresses=127.0.0.1 -c unix_socket_directories=''" start >/dev/null
fi
PSQL="$PGBIN/psql -q -h 127.0.0.1 -p $PGPORT -U postgres -v ON_ERROR_STOP=1"
if [ -z "$($PSQL -tAc "SELECT 1 FROM pg_database WHERE datname = 'delfast'")" ]; then
    $PSQL <<'SQL'
CREATE USER delfast PASSWORD 'delfast';
CREATE DATABASE delfast OWNER delfast;
\c delfast
CREATE EXTENSION postgis;
SQL
fi

# node index.js: wait for a running one (it may still be starting or stopping), else start one
node_alive() { [ -f "$RUN/server.pid" ] && ps -o stat=,comm= -p "$(cat "$RUN/server.pid")" | grep -qE '^[^Z ]+ +node$'; }
cd "$RUN"
started=
for i in $(seq 1 600); do
    curl -sf "$HEALTH" >/dev/null && exit 0
    if ! node_alive; then
        [ -n "$started" ] && break
        DATABASE_URI=postgres://delfast:delfast@127.0.0.1:$PGPORT/delfast \
            setsid nohup node "$DIR/index.js" </dev/null >"$RUN/server.log" 2>&1 &
        echo $! >"$RUN/server.pid"
        started=1
    fi
    sleep 0.1
done
echo "backend stand-in did not come up; end of $RUN/server.log:" >&2
tail -30 "$RUN/server.log" >&2
exit 1
