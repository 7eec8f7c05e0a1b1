#!/usr/bin/env bash
# Starts the stand-in XMPP server (Debian's prosody, see prosody.cfg.lua) unless it already
# answers on 127.0.0.1:5222, and registers the account that the app and the peer log in with.
# Usage: stubs/server.sh [user] [password]   (defaults: orion secret)
set -e
stubs=$(cd "$(dirname "$0")" && pwd)
work=${AJORION_WORK:-$stubs/../target/prosody}
mkdir -p "$work/data" "$work/certs"
sed "s#@WORK@#$work#g; s#@STUBS@#$stubs#g" "$stubs/prosody.cfg.lua" > "$work/prosody.cfg.lua"
prosodyctl --config "$work/prosody.cfg.lua" register "${1:-orion}" gmail.com "${2:-secret}"
up() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }
if ! up; then
  nohup prosody --config "$work/prosody.cfg.lua" -F > "$work/prosody.out" 2>&1 &
  for i in $(seq 100); do up && break; sleep 0.1; done
fi
up
