-- Stands in for the app server's login rule: the app logs in with its full JID ("<number>@localhost")
-- as SASL user name. Accounts are kept as internal_hashed does; "user@<this host>" is taken as "user".
local nodeprep = require "util.encodings".stringprep.nodeprep;
local nameprep = require "util.encodings".stringprep.nameprep;
local host = module.host;

module:depends("auth_internal_hashed");
local base;
for _, p in ipairs(module:get_host_items("auth-provider")) do
	if p.name == "internal_hashed" then base = p; end
end
assert(base, "mod_auth_internal_hashed did not register its provider");

local function strip_host(authcid)
	local node, domain = authcid:match("^(.*)@([^@]*)$");
	if node and nameprep(domain) == host then authcid = node; end
	return nodeprep(authcid);
end

local provider = {};
for k, v in pairs(base) do provider[k] = v; end
provider.name, provider._provided_by = nil, nil; -- module:provides() names it "jidstrip"

function provider.get_sasl_handler(session)
	local handler = base.get_sasl_handler(session); -- its profile table is fresh per call
	handler.profile.nodeprep = strip_host;          -- stock nodeprep rejects the '@'
	return handler;
end

module:provides("auth", provider);
