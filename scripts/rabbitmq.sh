#!/usr/bin/env bash
# Starts, on this machine, a real RabbitMQ 4.0 broker (Debian 13's rabbitmq-server in a debootstrapped
# root kept outside the checkout) with streams and OAuth 2 sign-in, the example's super streams, and
# the sign-in stand-in stubs/TokenServer.java. Idempotent: what already runs is left as it is.
# Settings (environment): RABBITMQ_ROOT, OAUTH_SIGNING_SECRET (shared with the stand-in), TOKEN_PORT,
# OAUTH_CLIENT_SECRET (the client secret that the stand-in accepts).
set -euo pipefail
cd "$(dirname "$0")/.."

ROOT=${RABBITMQ_ROOT:-/var/lib/core-messaging/trixie}
export OAUTH_SIGNING_SECRET=${OAUTH_SIGNING_SECRET:-core-messaging-local-signing-secret}
export OAUTH_KEY_ID=core-messaging
export TOKEN_PORT=${TOKEN_PORT:-8089}

answers() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

wait_for() {
  for _ in $(seq 1 120); do answers "$1" && return 0; sleep 1; done
  echo "rabbitmq.sh: port $1 does not answer" >&2; return 1
}

in_root() { chroot "$ROOT" env HOME=/var/lib/rabbitmq "$@"; }

if ! answers 5552; then
  if [ ! -x "$ROOT/usr/sbin/rabbitmq-server" ]; then
    command -v debootstrap >/dev/null || { apt-get update -qq; apt-get install -y -qq debootstrap; }
    mirror=$(awk '$1 == "URIs:" || $1 == "deb" { for (i = 2; i <= NF; i++) if ($i ~ /^https?:/ && $i !~ /security/) { print $i; exit } }' \
      /etc/apt/sources.list.d/*.sources /etc/apt/sources.list 2>/dev/null || true)
    mkdir -p "$ROOT"
    debootstrap --variant=minbase --include=rabbitmq-server trixie "$ROOT" "$mirror"
  fi
  mountpoint -q "$ROOT/proc" || mount -t proc proc "$ROOT/proc"
  key=$(printf %s "$OAUTH_SIGNING_SECRET" | base64 -w0 | tr '+/' '-_' | tr -d '=')
  echo '[rabbitmq_stream,rabbitmq_auth_backend_oauth2].' > "$ROOT/etc/rabbitmq/enabled_plugins"
  echo 'stream.advertised_host = localhost' > "$ROOT/etc/rabbitmq/rabbitmq.conf"
  cat > "$ROOT/etc/rabbitmq/advanced.config" <<EOF
[{rabbit, [{auth_backends, [rabbit_auth_backend_internal, rabbit_auth_backend_oauth2]}]},
 {rabbitmq_auth_backend_oauth2, [{resource_server_id, <<"rabbitmq">>},
   {key_config, [{default_key, <<"$OAUTH_KEY_ID">>},
     {signing_keys, #{<<"$OAUTH_KEY_ID">> => {map, #{<<"kty">> => <<"oct">>, <<"alg">> => <<"HS256">>, <<"k">> => <<"$key">>}}}}]}]}].
EOF
  in_root rabbitmq-server -detached
  wait_for 5552
fi

# The example's super streams; they stay from one run to the next, so "already exists" is no error.
plugins=$(ls -d "$ROOT"/usr/lib/rabbitmq/lib/rabbitmq_server-*/plugins | sed "s|^$ROOT||")
for stream in example-events example-events-dlq; do
  out=$(in_root RABBITMQ_PLUGINS_DIR="$plugins" /usr/lib/rabbitmq/bin/rabbitmq-streams add_super_stream "$stream" --partitions 2 2>&1) \
    || case "$out" in *already_exists*) ;; *) echo "$out" >&2; exit 1 ;; esac
done

if ! answers "$TOKEN_PORT"; then
  mkdir -p target
  nohup setsid java stubs/TokenServer.java > target/token-server.log 2>&1 < /dev/null &
  wait_for "$TOKEN_PORT"
fi
echo "rabbitmq.sh: broker on 5552 (guest/guest), token stand-in on http://localhost:$TOKEN_PORT/token"
