-- Stand-in XMPP server for runs and tests: Debian's prosody on 127.0.0.1 only, VirtualHost
-- gmail.com, no TLS. stubs/server.sh fills in @WORK@ (its data, pid and logs) and @STUBS@.
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"
modules_enabled = { "roster", "saslauth", "disco", "ping", "posix", "ping_reply" }
modules_disabled = { "s2s" }
plugin_paths = { "@STUBS@" }
data_path = "@WORK@/data"
pidfile = "@WORK@/prosody.pid"
log = { info = "@WORK@/prosody.log" }
run_as_root = true

VirtualHost "gmail.com"
