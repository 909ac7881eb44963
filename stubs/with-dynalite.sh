#!/usr/bin/env bash
# Runs a command against a local DynamoDB-compatible server: installs dynalite (pinned in
# package.json beside this file), starts it in memory on 127.0.0.1, points the SDK at it with
# placeholder credentials and region, runs the command, then stops the server.
# Usage: stubs/with-dynalite.sh COMMAND [ARGS...]
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
port="${DYNALITE_PORT:-8000}"

[ -d "$here/node_modules/dynalite" ] || (cd "$here" && npm ci --no-audit --no-fund)

node "$here/node_modules/dynalite/cli.js" --host 127.0.0.1 --port "$port" --createTableMs 0 &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
for _ in $(seq 100); do
    (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
    sleep 0.1
done

export DYNAMO_ENDPOINT="http://127.0.0.1:$port"
export AWS_ACCESS_KEY_ID="${AWS_ACCESS_KEY_ID:-local}" AWS_SECRET_ACCESS_KEY="${AWS_SECRET_ACCESS_KEY:-local}"
export AWS_REGION="${AWS_REGION:-us-east-1}" AWS_JAVA_V1_DISABLE_DEPRECATION_ANNOUNCEMENT=true
"$@"
