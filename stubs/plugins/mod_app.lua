-- Stands in for the app's own server side: the extensions of its XMPP server (SU state, online and
-- nearby users, last activity, rooms, user search) and its web backend (the HTTP routes /app/...).
--  * on VirtualHost "localhost": the IQs, XEP-0012 for bare JIDs, jabber:x:delay on offline messages,
--    and the routes (data under prosody's data folder, stubs/run/data/);
--  * on a MUC component with app_rooms: makes the rooms public, persistent and non-anonymous;
--  * as Component "search.localhost" "app": XEP-0055 user search by nickname.
-- The newest app version (route "version") is the number in <data>/app_version, 1 when that file is absent.
local st = require "util.stanza";
local um = require "core.usermanager";
local storagemanager = require "core.storagemanager";
local jid_split, jid_bare, jid_prep = require "util.jid".split, require "util.jid".bare, require "util.jid".prep;

-- name shown for a user: the nickname given at registration, else the vCard's, else the username
local function nick_of(user, host)
	local rec = storagemanager.open(host, "app_numbers"):get(user);
	if rec and rec.nickname then return rec.nickname; end
	local vc = storagemanager.open(host, "vcard"):get(user);
	for _, tag in ipairs(vc and st.deserialize(vc).tags or {}) do
		if tag.name:upper() == "NICKNAME" and tag:get_text() ~= "" then return tag:get_text(); end
	end
	return user;
end

if module:get_host_type() == "local" then
	local host = module.host;
	local numbers = module:open_store("app_numbers");     -- msisdn -> { pin, verified, nickname }
	local su_states = module:open_store("app_su");        -- username -> { active, type, date, exp_date }
	local locations = module:open_store("app_location");  -- username -> { lon, lat }
	local last_seen = module:open_store("app_last_seen"); -- username -> { t = end of the last session }

	-- the app's IQs come without 'to' (or to the server)
	local function hook_iq(types, xmlns, handler)
		for _, t in ipairs(types) do
			module:hook("iq-"..t.."/self/"..xmlns..":query", handler);
			module:hook("iq-"..t.."/host/"..xmlns..":query", handler);
		end
	end

	-- SU state: <query><su value="0|1"/></query>, as set by the regist_su route
	hook_iq({ "get" }, "com.meldarel.jochatapp.su", function(event)
		local rec = su_states:get(event.origin.username);
		event.origin.send(st.reply(event.stanza):query("com.meldarel.jochatapp.su")
			:tag("su", { value = rec and rec.active == "1" and "1" or "0" }));
		return true;
	end);

	-- users with a session now
	hook_iq({ "get" }, "com.nodexy.im.openfire.online", function(event)
		local reply = st.reply(event.stanza):query("com.nodexy.im.openfire.online");
		for user in pairs(prosody.hosts[host].sessions) do
			reply:tag("item", { jid = user.."@"..host, name = nick_of(user, host) }):up();
		end
		event.origin.send(reply);
		return true;
	end);

	-- stores the sender's position, answers with everybody's
	hook_iq({ "get", "set" }, "com.nodexy.im.openfire.location", function(event)
		local item = event.stanza.tags[1]:get_child("item");
		local lon, lat = item and item.attr.lon, item and item.attr.lat;
		if tonumber(lon) and tonumber(lat) then locations:set(event.origin.username, { lon = lon, lat = lat }); end
		local reply = st.reply(event.stanza):query("com.nodexy.im.openfire.location");
		for user in locations:users() do
			local p = locations:get(user);
			if p then
				reply:tag("item", { jid = user.."@"..host, name = nick_of(user, host), lon = p.lon, lat = p.lat }):up();
			end
		end
		event.origin.send(reply);
		return true;
	end);

	-- XEP-0012 for a bare JID: 0 while the user has a session, else seconds since the last one ended;
	-- asked by the user or by a contact subscribed to the user's presence
	local is_contact_subscribed = require "core.rostermanager".is_contact_subscribed;
	module:hook("resource-unbind", function(event)
		last_seen:set(event.session.username, { t = os.time() });
	end);
	module:add_feature("jabber:iq:last");
	module:hook("iq-get/bare/jabber:iq:last:query", function(event)
		local origin, stanza = event.origin, event.stanza;
		local user = jid_split(stanza.attr.to) or origin.username;
		if user ~= origin.username and not is_contact_subscribed(user, host, jid_bare(stanza.attr.from)) then
			origin.send(st.error_reply(stanza, "auth", "forbidden"));
			return true;
		end
		local rec = last_seen:get(user);
		local seconds = prosody.hosts[host].sessions[user] and 0 or rec and os.difftime(os.time(), rec.t);
		if not seconds then
			origin.send(st.error_reply(stanza, "cancel", "item-not-found"));
		else
			origin.send(st.reply(stanza):tag("query", { xmlns = "jabber:iq:last", seconds = string.format("%d", seconds) }));
		end
		return true;
	end);

	-- a user with no stored vCard gets an empty one instead of item-not-found: the app's login loads
	-- its own vCard and takes an error there for a lost account
	local vcards = module:open_store("vcard");
	local function empty_vcard(event)
		local stanza = event.stanza;
		local user = stanza.attr.to and jid_split(stanza.attr.to) or event.origin.username;
		if stanza.attr.type == "get" and user and not vcards:get(user) then
			event.origin.send(st.reply(stanza):tag("vCard", { xmlns = "vcard-temp" }));
			return true;
		end
	end
	module:hook("iq/bare/vcard-temp:vCard", empty_vcard, 1);
	module:hook("iq/self/vcard-temp:vCard", empty_vcard, 1);

	-- A "subscribed" to a local contact who has not asked (the app's Accept and Add send subscribe +
	-- subscribed) is granted as if the contact had asked: the contact is marked as asking and the user as
	-- asked, then prosody's own rule makes the user's item "from"/"both" and the contact's "to"/"both",
	-- pushes both rosters and delivers the "subscribed". One that answers a request is left as it is.
	local rostermanager = require "core.rostermanager";
	module:hook("pre-presence/bare", function(event)
		local origin, stanza = event.origin, event.stanza;
		local contact, contact_host = jid_split(stanza.attr.to);
		if stanza.attr.type ~= "subscribed" or origin.type ~= "c2s" or contact_host ~= host
			or not contact or contact == origin.username or not um.user_exists(contact, host) then return; end
		local user, contact_jid = origin.username, contact.."@"..host;
		if rostermanager.is_contact_pending_in(user, host, contact_jid)
			or is_contact_subscribed(user, host, contact_jid) then return; end
		rostermanager.set_contact_pending_out(contact, host, user.."@"..host);
		rostermanager.set_contact_pending_in(user, host, contact_jid);
	end, 1);

	-- body-less chat states (typing...) are not kept for offline users
	module:hook("message/offline/handle", function(event)
		local s = event.stanza;
		if not s:get_child("body") and s:get_child(nil, "http://jabber.org/protocol/chatstates") then return true; end
	end, 1);

	-- offline messages also get the old <x xmlns='jabber:x:delay'/> that the app reads
	local filters, datetime = require "util.filters", require "util.datetime";
	local function add_legacy_delay(stanza)
		local d = stanza.name == "message" and stanza:get_child("delay", "urn:xmpp:delay");
		if d and not stanza:get_child("x", "jabber:x:delay") then
			stanza = st.clone(stanza);
			stanza:tag("x", { xmlns = "jabber:x:delay", from = d.attr.from,
				stamp = datetime.legacy(datetime.parse(d.attr.stamp)) }):up();
		end
		return stanza;
	end
	module:hook("resource-bind", function(event)
		filters.add_filter(event.session, "stanzas/out", add_legacy_delay);
	end);

	-- The web backend: http://localhost:5280/app/<route>
	local formdecode = require "util.http".formdecode;
	local md5 = require "util.hashes".md5;
	local random = require "util.random";
	local lfs = require "lfs";
	local data = prosody.paths.data;
	local uploads = data.."/uploads";
	lfs.mkdir(uploads);

	local function params(event) -- the query's fields, and a form body's (rna's password)
		local q = event.request.url.query;
		q = q and formdecode(q);
		q = type(q) == "table" and q or {};
		local form = (event.request.headers.content_type or ""):find("x-www-form-urlencoded", 1, true)
			and formdecode(event.request.body or "");
		for k, v in pairs(type(form) == "table" and form or {}) do
			if type(k) == "string" then q[k] = v; end
		end
		return q;
	end
	local function number(s) return s and s:match("^%d+$"); end
	local function text(event, body)
		event.response.headers.content_type = "text/plain; charset=utf-8";
		return body;
	end
	local function append(file, line)
		local f = assert(io.open(data.."/"..file, "a"));
		f:write(os.date("!%Y-%m-%dT%H:%M:%SZ "), line, "\n");
		f:close();
	end
	local function multipart_file(request) -- the part "file" or "photo": its filename and bytes
		local boundary = (request.headers.content_type or ""):match("boundary=\"?([^\";]+)");
		local body, delim = request.body or "", "--"..(boundary or "");
		local s = boundary and body:find(delim, 1, true);
		while s do
			local h_end = body:find("\r\n\r\n", s, true);
			local nxt = h_end and body:find("\r\n"..delim, h_end, true);
			if not nxt then return; end
			local head = body:sub(s, h_end);
			local name, filename = head:match("; *name=\"([^\"]*)\""), head:match("filename=\"([^\"]*)\"");
			if filename and (name == "file" or name == "photo") then return filename, body:sub(h_end + 4, nxt - 1); end
			s = nxt + 2;
		end
	end

	module:depends("http");
	module:provides("http", {
		route = {
			["GET /version"] = function(event)
				local f = io.open(data.."/app_version");
				local v = f and f:read("*l");
				if f then f:close(); end
				return text(event, v and v:match("^%s*(%d+)") or "1");
			end;
			-- makes a PIN and "texts" it: the line "<msisdn> <pin>" in sms_outbox.txt
			["GET /mv"] = function(event)
				local msisdn = number(params(event).msisdn);
				if not msisdn then return 400; end
				local rec = numbers:get(msisdn) or {};
				local b = random.bytes(2);
				rec.pin = string.format("%04d", (b:byte(1) * 256 + b:byte(2)) % 10000);
				numbers:set(msisdn, rec);
				local f = assert(io.open(data.."/sms_outbox.txt", "a"));
				f:write(msisdn, " ", rec.pin, "\n");
				f:close();
				return text(event, "1");
			end;
			-- "0" wrong PIN; else the number's nickname, or "1" when it has none
			["GET /pv"] = function(event)
				local q = params(event);
				local msisdn = number(q.msisdn);
				local rec = msisdn and numbers:get(msisdn);
				if not rec or not rec.pin or q.pinCode ~= rec.pin then return text(event, "0"); end
				rec.verified = true;
				numbers:set(msisdn, rec);
				return text(event, rec.nickname or "1");
			end;
			-- "1" when a number holds that nickname
			["GET /check_username"] = function(event)
				local nick = (params(event).nickname or ""):match("^%s*(.-)%s*$");
				for msisdn in numbers:users() do
					local rec = numbers:get(msisdn);
					if rec and rec.nickname == nick then return text(event, "1"); end
				end
				return text(event, "0");
			end;
			-- for a verified number: account <msisdn>@localhost, password md5hex(password), nickname kept;
			-- the app posts the password in a form body
			["POST /rna"] = function(event)
				local q = params(event);
				local msisdn = number(q.msisdn);
				local rec = msisdn and numbers:get(msisdn);
				local nick = (q.nickname or ""):match("^%s*(.-)%s*$");
				if not (rec and rec.verified) or nick == "" or (q.password or "") == "" then return text(event, "0"); end
				local pass = md5(q.password, true);
				local ok, err;
				if um.user_exists(msisdn, host) then
					ok, err = um.set_password(msisdn, pass, host);
				else
					ok, err = um.create_user(msisdn, pass, host);
				end
				if not ok then module:log("error", "rna %s: %s", msisdn, tostring(err)); return 500; end
				rec.nickname = nick;
				numbers:set(msisdn, rec);
				return text(event, "1");
			end;
			["GET /retrive_nickname"] = function(event)
				local user = number(params(event).username);
				local rec = user and numbers:get(user);
				return text(event, rec and rec.nickname or "");
			end;
			["GET /report_user"] = function(event)
				local q = params(event);
				append("reports.txt", (q.from or "").." "..(q.to or ""));
				return text(event, "1");
			end;
			["GET /regist_su"] = function(event)
				local q = params(event);
				local user = number(q.username);
				if not user then return 400; end
				su_states:set(user, { active = q.active, type = q.type, date = q.date, exp_date = q.exp_date });
				return text(event, "1");
			end;
			["GET /subscription"] = function(event)
				local q = params(event);
				local msisdn = number(q.msisdn);
				if not msisdn then return 400; end
				append("subscriptions.txt", msisdn.." "..(q.action or ""));
				return text(event, "1");
			end;
			-- multipart, part "file" (chat picture) or "photo" (profile photo), stored under its filename
			["POST /send_image"] = function(event)
				local filename, bytes = multipart_file(event.request);
				filename = filename and filename:match("[^/\\]*$"):gsub("[^%w%.%-_]", "_");
				if not filename or filename == "" or filename:sub(1, 1) == "." then return 400; end
				local f = assert(io.open(uploads.."/"..filename, "wb"));
				f:write(bytes);
				f:close();
				return text(event, "1");
			end;
			["GET /uploads/*"] = function(event, name)
				if not name or name == "" or name:find("[/\\]") or name:sub(1, 1) == "." then return 404; end
				local f = io.open(uploads.."/"..name, "rb");
				if not f then return 404; end
				local bytes = f:read("*a");
				f:close();
				event.response.headers.content_type = name:lower():match("%.jpe?g$") and "image/jpeg" or "application/octet-stream";
				return bytes;
			end;
		};
	});

elseif module:get_option("app_rooms") then
	-- MUC component: the rooms of app_rooms = { { node, name, description }, ... }
	local muc = module:depends("muc");
	for _, r in ipairs(module:get_option("app_rooms")) do
		local room_jid = jid_prep(r[1].."@"..module.host);
		local room = muc.get_room_from_jid(room_jid) or muc.create_room(room_jid);
		room:set_name(r[2]);
		room:set_description(r[3]);
		room:set_public(true);
		room:set_persistent(true);
		room:set_whois("anyone"); -- non-anonymous: occupants see real JIDs
		room:save(true);
	end

else
	-- User search (XEP-0055): text field "search", boolean "Name"; results with fields "Name" and "jid"
	local dataforms = require "util.dataforms";
	local user_host = module:get_option_string("app_search_host", (module.host:gsub("^[^.]+%.", "")));
	module:depends("disco");
	module:add_identity("directory", "user", "User search");
	module:add_feature("jabber:iq:search");
	local search_form = dataforms.new({
		title = "User search";
		instructions = "Type a part of the nickname.";
		{ name = "FORM_TYPE", type = "hidden", value = "jabber:iq:search" };
		{ name = "search", type = "text-single", label = "Search" };
		{ name = "Name", type = "boolean", label = "Name", value = true };
	});
	module:hook("iq-get/host/jabber:iq:search:query", function(event)
		event.origin.send(st.reply(event.stanza):query("jabber:iq:search"):add_child(search_form:form()));
		return true;
	end);
	module:hook("iq-set/host/jabber:iq:search:query", function(event)
		local x = event.stanza.tags[1]:get_child("x", "jabber:x:data");
		local q = x and search_form:data(x) or {};
		local needle = (q.search or ""):lower();
		local reply = st.reply(event.stanza):query("jabber:iq:search")
			:tag("x", { xmlns = "jabber:x:data", type = "result" }):tag("reported")
			:tag("field", { var = "jid", label = "JID", type = "jid-single" }):up()
			:tag("field", { var = "Name", label = "Name", type = "text-single" }):up():up();
		if q.Name then
			for user in um.users(user_host) do
				local name = nick_of(user, user_host);
				if name:lower():find(needle, 1, true) then
					reply:tag("item")
						:tag("field", { var = "jid" }):text_tag("value", user.."@"..user_host):up()
						:tag("field", { var = "Name" }):text_tag("value", name):up():up();
				end
			end
		end
		event.origin.send(reply);
		return true;
	end);
end
