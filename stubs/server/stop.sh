#!/usr/bin/env bash
# Stops the backend stand-in that start.sh started: node index.js, then its PostgreSQL cluster.
DIR=$(cd "$(dirname "$0")" && pwd)
RUN=$DIR/run
cd /
if [ -f "$RUN/server.pid" ] && kill "$(cat "$RUN/server.pid")" 2>/dev/null; then
    for i in $(seq 1 100); do kill -0 "$(cat "$RUN/server.pid")" 2>/dev/null || break; sleep 0.1; done
fi
rm -f "$RUN/server.pid"
[ -f "$RUN/pg/data/PG_VERSION" ] && runuser -u postgres -- /usr/lib/postgresql/15/bin/pg_ctl -D "$(readlink -f "$RUN/pg")/data" -m fast stop >/dev/null 2>&1
exit 0
