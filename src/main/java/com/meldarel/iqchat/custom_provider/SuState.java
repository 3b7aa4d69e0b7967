/*
 * Requests a super user state from the server and parses the reply. A new SuState is a GET whose
 * payload is an empty query element in NAMESPACE. The nested provider scans the reply, keeps the
 * value attribute of the su start tag, builds a SuState when su closes, and stops at the closing
 * query tag. The parsed result is kept in the static Provider.suState field, which is shared
 * across all parses and also returned.
 */
package com.meldarel.iqchat.custom_provider;

import android.util.Log;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Custom IQ carrying the super user state value sent by the server.
 */
public class SuState extends IQ {


    public final static String NAMESPACE = "com.meldarel.jochatapp.su";
    private final static String TAG = SuState.class.getSimpleName();

    private String suState;



    // get the super user state value
    public String getSuState() {
        return suState;
    }

    // set the super user state value
    public void setSuState(String list) {
        this.suState = list;
    }

    public static String getNamespace() {
        return NAMESPACE;
    }



    public SuState() {
        // Fixing the type to GET makes every new instance a request.
        setType( Type.GET );
    }

    @Override
    public XmlStringBuilder getChildElementXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        // Produces an empty request element: <query xmlns="com.meldarel.jochatapp.su"/>.
        xml.halfOpenElement("query")
           .xmlnsAttribute(NAMESPACE)
           .closeEmptyElement();
        return xml;
    }
    public static class Provider implements IQProvider {
        private final static String TAG = "super user provider";
        public Provider() {

                Log.e(TAG,"privider constructor");
        }
        /**
         * Never reset at the start of parseIQ, so a reply without an su element returns the result
         * of an earlier parse, or null if there was none.
         */
        public static  SuState suState = null;
        public IQ parseIQ( XmlPullParser parser) throws SmackException,
                XmlPullParserException, IOException {

            // read the "value" attribute of the su element

            String suStateValue = null ;
            boolean done = false;
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.START_TAG
                        && "su".equals(parser.getName())) {

                	// Null when the su element has no value attribute; that null is stored as the
                	// state.
                	suStateValue = parser.getAttributeValue("", "value");


                 // su element finished, build the result
                } else if (eventType == XmlPullParser.END_TAG
                        && "su".equals(parser.getName())) {
                	
                	suState =  new SuState();
                	suState.setSuState(suStateValue);


                } else if (eventType == XmlPullParser.END_TAG
                        && "query".equals(parser.getName())) {
                    done = true;
                }
            }
            return suState;
        }
    }

}
