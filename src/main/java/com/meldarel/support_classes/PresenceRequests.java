/*
 * Sends subscription presences and user reports for a JID over the shared JoChatUtils.connection.
 * Adding and accepting a friend both send subscribe then subscribed, so the user asks for the
 * contact's presence and grants its own; removing and rejecting send unsubscribe then
 * unsubscribed, and rejecting also drops the roster entry first.
 */
package com.meldarel.support_classes;

import android.content.Context;
import android.util.Log;

import com.meldarel.iraqchat.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.IOException;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

public class PresenceRequests {
    private static final String TAG = "PresenceRequests";
    /**
     * Static, so each new PresenceRequests replaces it for all callers; reportUser reads settings
     * through it, so one instance must be constructed before a report is sent.
     */
    public static Context c;
    public PresenceRequests(Context c){

        this.c=c;

    }
    public static void addFriend(String jid) throws SmackException.NotConnectedException, SmackException, IOException, XMPPException {


        // The same two packets as acceptFriend: one asks to see the contact's presence, the other
        // lets the contact see the user's.
        Presence p = new Presence(Presence.Type.subscribe);
        p.setTo(jid);
        JoChatUtils.connection.sendPacket(p);
        Presence p2 = new Presence(Presence.Type.subscribed);
        p2.setTo(jid);
        JoChatUtils.connection.sendPacket(p2);

    }
    /**
     * Leaves any roster entry in place; only rejectFriend removes it.
     */
    public static void removeFriend(String jid) throws SmackException, IOException, XMPPException {

        Presence p = new Presence(Presence.Type.unsubscribe);
        p.setTo(jid);
        JoChatUtils.connection.sendPacket(p);
        Presence p2 = new Presence(Presence.Type.unsubscribed);
        p2.setTo(jid);
        JoChatUtils.connection.sendPacket(p2);
        Log.i(TAG,"remove request was sent");



    }
    /**
     * Removes the roster entry first, if there is one yet, then revokes both subscription directions.
     */
    public static void rejectFriend(String jid) throws SmackException, IOException, XMPPException {

        Roster r = JoChatUtils.connection.getRoster();
        RosterEntry re = r.getEntry(jid);
        if (re != null)
            r.removeEntry(re);
        Presence p = new Presence(Presence.Type.unsubscribe);
        p.setTo(jid);
        JoChatUtils.connection.sendPacket(p);
        Presence p2 = new Presence(Presence.Type.unsubscribed);
        p2.setTo(jid);
        JoChatUtils.connection.sendPacket(p2);


    }
    public static void acceptFriend(String jid) throws SmackException.NotConnectedException, SmackException, IOException, XMPPException {

        Presence p=new Presence(Presence.Type.subscribe);
        p.setTo(jid);
        JoChatUtils.connection.sendPacket(p);
        Presence p2 = new Presence(Presence.Type.subscribed);
        p2.setTo(jid);
        JoChatUtils.connection.sendPacket(p2);
    }
    /**
     * Sends the report as an HTTP GET through AsyncHttpClient and returns at once; the response is
     * ignored and a failure is only printed.
     */
    public static void reportUser(String jid){




        // The reporter is the username followed directly by server_name.
        String url = JoChatUtils.currentContext.getString(R.string.http_jochatapp_meldarel_com_xmppchat_reportuser_php_from_)+SettingsVO.getInstance(c).getUsername()+JoChatUtils.currentContext.getString(R.string.server_name)+"&to="+jid;

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // called before request is started

            }

            @Override
            public void onSuccess(String response) {

            }

            @Override
            public void onFailure(Throwable e, String response) {
                super.onFailure(e, response);
                e.printStackTrace();

            }

            @Override
            public void onFinish() {
                super.onFinish();

            }
        });
    }
}
