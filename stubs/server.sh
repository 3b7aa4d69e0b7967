#!/usr/bin/env bash
# Stands in for the app's servers (its XMPP server and its web backend): a private prosody with the
# config and plugins next to this script. Usage: server.sh start|stop (start restarts a running one).
set -euo pipefail
export STUBS_DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RUN="$STUBS_DIR/run"
CFG="$STUBS_DIR/prosody.cfg.lua"
PIDFILE="$RUN/prosody.pid"

stop_server() {
	local pid
	pid="$(cat "$PIDFILE" 2>/dev/null || true)"
	if [ -n "$pid" ] && grep -qs -- "$CFG" "/proc/$pid/cmdline"; then
		kill "$pid"
		for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
		if kill -0 "$pid" 2>/dev/null; then kill -9 "$pid"; fi
		echo "stopped prosody pid $pid"
	fi
	rm -f "$PIDFILE"
}

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

wait_port() {
	for _ in $(seq 1 100); do port_open "$1" && return 0; sleep 0.1; done
	echo "port $1 did not open; log:" >&2
	tail -30 "$RUN/prosody.log" "$RUN/prosody.stdout" >&2
	exit 1
}

start_server() {
	if ! command -v prosody >/dev/null || [ ! -e /usr/lib/prosody/modules/mod_privacy_lists ] \
		|| ! dpkg -s lua-unbound >/dev/null 2>&1; then
		export DEBIAN_FRONTEND=noninteractive
		apt-get -o DPkg::Lock::Timeout=300 update -qq
		apt-get -o DPkg::Lock::Timeout=300 install -y -qq prosody prosody-modules lua-unbound >/dev/null
	fi
	mkdir -p "$RUN/certs" "$RUN/data"
	if [ ! -s "$RUN/certs/localhost.crt" ]; then
		openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=localhost" \
			-addext "subjectAltName=DNS:localhost,DNS:*.localhost,IP:127.0.0.1" \
			-keyout "$RUN/certs/localhost.key" -out "$RUN/certs/localhost.crt" 2>/dev/null
		rm -f "$RUN/truststore.jks"
	fi
	if [ ! -s "$RUN/truststore.jks" ]; then
		keytool -importcert -noprompt -alias localhost -file "$RUN/certs/localhost.crt" \
			-keystore "$RUN/truststore.jks" -storetype JKS -storepass changeit >/dev/null 2>&1 || { echo "keytool failed" >&2; exit 1; }
	fi
	stop_server
	for port in 5223 5280; do
		if port_open $port; then echo "port $port is already in use by another process" >&2; exit 1; fi
	done
	: > "$RUN/prosody.log"
	setsid prosody -F --config "$CFG" </dev/null >"$RUN/prosody.stdout" 2>&1 &
	wait_port 5223
	wait_port 5280
	for _ in $(seq 1 50); do [ -s "$PIDFILE" ] && break; sleep 0.1; done
	sleep 0.5 # the components finish loading
	if grep -q $'\terror\t' "$RUN/prosody.log"; then
		echo "prosody logged errors:" >&2
		grep $'\terror\t' "$RUN/prosody.log" >&2
		stop_server
		exit 1
	fi
	echo "prosody running, pid $(cat "$PIDFILE"), log $RUN/prosody.log"
}

case "${1:-}" in
	start) start_server ;;
	stop) stop_server ;;
	*) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
