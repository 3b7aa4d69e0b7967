/*
 * Registers three IQ providers with Smack under the element name query, each keyed by its own
 * namespace, so that replies in those namespaces are parsed into the matching custom classes.
 */
package com.meldarel.xmpp_operations;

import com.meldarel.iqchat.custom_provider.NearbyUsers;
import com.meldarel.iqchat.custom_provider.OnlineUsers;
import com.meldarel.iqchat.custom_provider.SuState;

import org.jivesoftware.smack.provider.ProviderManager;

/**
 * Registers the parsers of the app's own IQs, so their replies arrive as SuState, OnlineUsers and
 * NearbyUsers packets.
 */
public class ServicesProviderController {

	private static final String TAG = "ServicesProviderController";

	public static void configure(ProviderManager pm) {
		// ProviderManager keeps its providers in static maps
		pm.addIQProvider("query", SuState.NAMESPACE, new SuState.Provider());
		// All three share the element name query, so only the namespace tells the parsers apart.
		pm.addIQProvider("query", OnlineUsers.NAMESPACE, new OnlineUsers.Provider());
		pm.addIQProvider("query", NearbyUsers.NAMESPACE, new NearbyUsers.Provider());
	}
}
