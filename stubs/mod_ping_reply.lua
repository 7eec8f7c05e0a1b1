-- Part of the stand-in XMPP server: answers a ping to a bare address with the ping element in
-- the result, which the app's Ping packet parses.
local st = require "util.stanza";

module:hook("iq-get/bare/urn:xmpp:ping:ping", function(event)
	event.origin.send(st.reply(event.stanza):tag("ping", { xmlns = "urn:xmpp:ping" }));
	return true;
end, 10);
