#!/bin/bash
# Stand-in for the app's Parse back end: starts PostgreSQL and parse-server on 127.0.0.1:1337/parse (seeded), in the background.
set -e
DIR=$(cd "$(dirname "$0")" && pwd)
RUN=$DIR/.run PGD=/tmp/sherpa-parse-pg PGPORT=54329 URL=http://127.0.0.1:1337
up() { node -e "fetch('$URL/parse/health').then(r => process.exit(r.ok ? 0 : 1), () => process.exit(1))" 2>/dev/null; }
mkdir -p "$RUN"

need=
command -v node >/dev/null || need="$need nodejs"
command -v npm >/dev/null || need="$need npm"
ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1 || need="$need postgresql postgresql-contrib"
if [ -n "$need" ]; then
	SUDO=; [ "$(id -u)" = 0 ] || SUDO=sudo
	$SUDO apt-get update && $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y $need
fi
if up; then echo "Parse stand-in already running: $URL/parse"; exit 0; fi

# A private PostgreSQL cluster (run as the postgres user when started as root, from a directory it may enter).
cd /tmp
PGBIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
AS=(); [ "$(id -u)" = 0 ] && AS=(runuser -u postgres --)
if [ ! -s "$PGD/PG_VERSION" ]; then
	mkdir -p "$PGD"
	[ "$(id -u)" = 0 ] && chown postgres: "$PGD"
	"${AS[@]}" "$PGBIN/initdb" -D "$PGD" -U postgres -A trust >/dev/null
fi
"${AS[@]}" "$PGBIN/pg_ctl" -D "$PGD" status >/dev/null 2>&1 ||
	"${AS[@]}" "$PGBIN/pg_ctl" -D "$PGD" -l "$PGD/server.log" -w -o "-p $PGPORT -k $PGD -c listen_addresses=127.0.0.1" start >/dev/null
PSQL=("${AS[@]}" "$PGBIN/psql" -h 127.0.0.1 -p $PGPORT -U postgres -tAq)
[ "$("${PSQL[@]}" -c "SELECT 1 FROM pg_database WHERE datname = 'sherpa'")" = 1 ] || "${PSQL[@]}" -c "CREATE DATABASE sherpa"

cd "$DIR"
[ -d node_modules/parse-server ] || npm ci --no-audit --no-fund
if ! { [ -f "$RUN/server.pid" ] && kill -0 "$(cat "$RUN/server.pid")" 2>/dev/null; }; then
	DATABASE_URI=postgres://postgres@127.0.0.1:$PGPORT/sherpa setsid nohup node index.js >"$RUN/server.log" 2>&1 </dev/null &
	echo $! >"$RUN/server.pid"
fi
for i in $(seq 120); do
	if up; then echo "Parse stand-in running: $URL/parse (log $RUN/server.log)"; exit 0; fi
	kill -0 "$(cat "$RUN/server.pid")" 2>/dev/null || break
	sleep 1
done
echo "Parse stand-in did not start; see $RUN/server.log" >&2
tail -20 "$RUN/server.log" >&2
exit 1
