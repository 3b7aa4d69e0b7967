/*
 * Models one nearby user (address, name, longitude, latitude and a distance used for ordering) as
 * an IQ, with a nested provider that parses the server's query reply. The provider walks the
 * reply, reads the attributes of each item start tag, and builds a NearbyUsers object when that
 * item closes. Each built object is appended to the static nearbyUsers list, which this code only
 * ever appends to. Parsing stops at the closing query tag and returns only the last item built, or
 * null if no item closed.
 */
package com.meldarel.iqchat.custom_provider;

import java.io.IOException;
import java.util.ArrayList;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NearbyUsers extends IQ implements Comparable<NearbyUsers> {
	/**
	 * Boxed Float: setDistance must be called before getDistance or compareTo, because unboxing a
	 * null Float throws NullPointerException, and the provider never sets it.
	 */
	Float distance;
	String jid;
	String name;
	String lon;
	String lat;

	//for getting the users distance from our users
	public float getDistance() {
		return distance;
	}

	public void setDistance( float distance ) {
		this.distance = distance;
	}

	// uid@domain/Resource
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

	//longitude
	public String getLon() {
		return lon;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

	//latitude
	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public final static String NAMESPACE = "com.nodexy.im.openfire.location";
	public static String getNamespace() {
		return NAMESPACE;
	}
	private final static String TAG = NearbyUsers.class.getSimpleName();



	@Override
	public CharSequence getChildElementXML() {
		// no child element is sent for this IQ
		return null;
	}
	
	/**
	 * Shared by every instance and filled by Provider.parseIQ; all items from every parsed reply
	 * land here.
	 */
	public static ArrayList<NearbyUsers> nearbyUsers = new ArrayList<NearbyUsers>();
	
	@Override
	public int compareTo( NearbyUsers another ) {
		float anotherDistance = another.getDistance();
		// Orders by ascending distance, so sorting puts the nearest user first, e.g. 1.5 against
		// 3.0 gives a negative result.
		return distance.compareTo( anotherDistance);
	}

	public static class Provider implements IQProvider {
		private final static String TAG = "nearby user provider";
		public Provider() {		}

		@Override
		public IQ parseIQ(XmlPullParser parser) throws SmackException,
				XmlPullParserException, IOException {

			// These empty defaults only hold until the first item, since getAttributeValue returns
			// null for any missing attribute.
			String jid = "";
			String name = "";
			String lon = "";
			String lat = "";
			NearbyUsers nearby = null;

			boolean done = false;
			while (!done) {
				int eventType = parser.next();

				if (eventType == XmlPullParser.START_TAG
						&& "item".equals(parser.getName())) {
				
					 jid = parser
							.getAttributeValue("", "jid");
					 name = parser
							.getAttributeValue("", "name");
					 lon = parser
							.getAttributeValue("", "lon");
					 lat = parser
							.getAttributeValue("", "lat");
					
					
				} else if (eventType == XmlPullParser.END_TAG
						&& "item".equals(parser.getName())) {
					
					// Fields carry over from the last item start tag, so an item missing an
					// attribute gets null for that field.
					nearby = new NearbyUsers();
					
					// creates a new object each time we complete one person
					// object
					nearby.setJid(jid);
					nearby.setName(name);
					nearby.setLon(lon);
					nearby.setLat(lat);
					
					nearbyUsers.add(nearby);
					
					
					
				} else if (eventType == XmlPullParser.END_TAG
						&& "query".equals(parser.getName())) {
					done = true;
				}
			}
			// Only the last object is returned; callers wanting all users read the static list.
			return nearby;
		}
	}
}
