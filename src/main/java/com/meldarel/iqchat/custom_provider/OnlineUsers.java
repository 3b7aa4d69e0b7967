package com.meldarel.iqchat.custom_provider;

import java.io.IOException;
import java.util.ArrayList;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Custom IQ for one online user; the server answers with an item for every user with a session.
 */
public class OnlineUsers extends IQ {
	String jid;
	String name;

	// uid@domain
	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	//user name
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public final static String NAMESPACE = "com.nodexy.im.openfire.online";

	@Override
	public CharSequence getChildElementXML() {
		// no child element is sent for this IQ
		return null;
	}

	/**
	 * Shared by every parse: parseIQ appends to this list and never clears it; PacketsHandler
	 * clears it once the reply is shown.
	 */
	public static ArrayList<OnlineUsers> onlineUsers = new ArrayList<OnlineUsers>();

	public static class Provider implements IQProvider {
		public Provider() {		}

		@Override
		public IQ parseIQ(XmlPullParser parser) throws SmackException,
				XmlPullParserException, IOException {

			String jid = "";
			String name = "";
			OnlineUsers online = null;

			boolean done = false;
			// Stops only at the closing query tag; items are read in document order.
			while (!done) {
				int eventType = parser.next();

				if (eventType == XmlPullParser.START_TAG
						&& "item".equals(parser.getName())) {

					jid = parser.getAttributeValue("", "jid");
					name = parser.getAttributeValue("", "name");

				} else if (eventType == XmlPullParser.END_TAG
						&& "item".equals(parser.getName())) {

					// creates a new object each time we complete one person
					online = new OnlineUsers();
					online.setJid(jid);
					online.setName(name);

					onlineUsers.add(online);

				} else if (eventType == XmlPullParser.END_TAG
						&& "query".equals(parser.getName())) {
					done = true;
				}
			}
			// Returns only the last item, or null if the query had none; the full result is in
			// onlineUsers.
			return online;
		}
	}
}
