-- Stands in for the app's XMPP server: Debian's prosody 0.12 (+ prosody-modules) with the app's own
-- extensions in plugins/. Started by server.sh, which sets STUBS_DIR; everything it writes is in run/.
local base = assert(ENV_STUBS_DIR, "start it with server.sh");
local run = base.."/run";

run_as_root = true                -- CI runs as root
pidfile = run.."/prosody.pid"
data_path = run.."/data"
plugin_paths = { base.."/plugins" }
log = { { levels = { min = "info" }, to = "file", filename = run.."/prosody.log", timestamps = true } }

-- Loopback only: client connections as direct TLS on 5223 (the app opens an SSL socket), HTTP on 5280.
interfaces = { "127.0.0.1" }
c2s_ports = { }
c2s_direct_tls_ports = { 5223 }
http_ports = { 5280 }
http_interfaces = { "127.0.0.1" }
https_ports = { }
http_default_host = "localhost"
http_max_content_size = 32*1024*1024  -- pictures
ssl = { certificate = run.."/certs/localhost.crt"; key = run.."/certs/localhost.key" }
certificates = run.."/certs"

authentication = "jidstrip"       -- plugins/mod_auth_jidstrip.lua: accepts "user@localhost" as the SASL user name
storage = "internal"
allow_registration = false        -- accounts are made by the backend's rna route
c2s_require_encryption = true
c2s_stanza_size_limit = 1024*1024  -- vCards carry the avatar (default 256 KiB)

modules_enabled = {
	"roster"; "saslauth"; "tls"; "disco"; "vcard"; "offline"; "ping";
	"privacy_lists";              -- XEP-0016, from prosody-modules (the "blocked" list)
}                                 -- last activity (XEP-0012) is answered by mod_app
modules_disabled = { "s2s" }

VirtualHost "localhost"
	modules_enabled = { "app" }   -- custom IQs, last activity, legacy delay, HTTP routes /app/...

-- Rooms: public, persistent, non-anonymous; made (or refreshed) by mod_app at start.
-- app_rooms = { { node, name, description }, ... }
Component "conference.localhost" "muc"
	name = "Rooms"
	modules_enabled = { "app" }
	app_rooms = {
		{ "general", "General", "Talk about anything with everybody" };
		{ "friends", "Friends", "Meet new friends" };
		{ "sports", "Sports", "Football and other sports" };
	}

Component "vipconference.localhost" "muc"
	name = "VIP rooms"
	modules_enabled = { "app" }
	app_rooms = {
		{ "vip-lounge", "VIP Lounge", "For super users only" };
		{ "vip-music", "VIP Music", "Songs and singers, for super users" };
	}

Component "search.localhost" "app"  -- XEP-0055 user search over the nicknames of "localhost"
	app_search_host = "localhost"
