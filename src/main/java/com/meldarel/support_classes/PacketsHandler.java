/*
 * Receives XMPP traffic through one shared listener and turns it into database writes,
 * notifications and screen updates. processPacket sorts each packet by type: IQs go to processIQ,
 * vCards to processVCard, chat messages to processPrivateMessage and presences to processPresence,
 * while the roster callbacks rerun the roster fetch. Most decisions rest on global state in
 * JoChatUtils, above all currentContext, the screen being shown, which decides whether results
 * reach an activity's static list and adapter or become a notification instead. Results meant for
 * a screen are handed over with runOnUiThread, so lists and views are only changed on the UI
 * thread.
 */
package com.meldarel.support_classes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;

import com.meldarel.http_async_tasks.GetRosterAsyncTask;
import com.meldarel.http_async_tasks.ImageDownloader;
import com.meldarel.iqchat.custom_provider.NearbyUsers;
import com.meldarel.iqchat.custom_provider.OnlineUsers;
import com.meldarel.iqchat.custom_provider.SuState;
import com.meldarel.iraqchat.ContactsActivity;
import com.meldarel.iraqchat.EditProfileActivity;
import com.meldarel.iraqchat.MainActivity;
import com.meldarel.iraqchat.NearbyActivity;
import com.meldarel.iraqchat.OnlineActivity;
import com.meldarel.iraqchat.OthersProfileActivity;
import com.meldarel.iraqchat.PrivateChatActivity;
import com.meldarel.iraqchat.R;
import com.meldarel.iraqchat.RoomChatActivity;
import com.meldarel.iraqchat.RoomMembersActivity;
import com.meldarel.iraqchat.SearchActivity;
import com.meldarel.sqlite_db.InboxTabDataSource;
import com.meldarel.sqlite_db.PrivateMsgsDataSource;
import com.meldarel.sqlite_db.ProfileTabDataSource;
import com.meldarel.tabs_fragments.ChatsFragment;
import com.meldarel.tabs_fragments.ContactsFragment;
import com.meldarel.tabs_fragments.MembersFragment;
import com.meldarel.vo.VCardVo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.nick.packet.Nick;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class PacketsHandler implements PacketListener,RosterListener,MessageListener {

    private static final String TAG = "PacketsHandler";
    /**
     * The single shared instance, created when the class loads.
     */
    private static   PacketsHandler ph=new PacketsHandler();
    /**
     * Context shared by every user of the singleton; each getInstance call overwrites it, so it
     * holds whichever context was passed last. It is used for settings, notifications, sounds and
     * the roster task.
     */
    static Context c;
    /**
     * Private so that instances come only from getInstance.
     */
    private PacketsHandler(){

    }
    /**
     * Returns the shared instance and stores context in c as a side effect, so the caller's
     * context becomes the one later callbacks use.
     */
    public static PacketsHandler getInstance(Context context){
        c=context;
        if(ph==null){
            ph=new PacketsHandler();
        }

        return ph;
    }
    /**
     * Does nothing; chat messages reach processPrivateMessage through processPacket instead.
     */
    @Override
    public void processMessage(Chat chat, Message message) {

    }
    @Override
    public void processPacket(Packet packet) throws SmackException.NotConnectedException {

        if(packet instanceof IQ){

            IQ iq= (IQ) packet;
            processIQ(iq);
        }
        if(packet instanceof VCard)
        {
            Log.i(TAG,"vcard receieved");
            VCard vCard=(VCard)packet;
            processVCard(vCard);
        }
        if(packet instanceof Message)
        {
            Message msg = (Message) packet;
            // Only messages of type chat are handled; group chat, normal, headline and error
            // messages are dropped here.
            if(msg.getType() == Message.Type.chat) {
                processPrivateMessage(msg);
            }

        }
        if(packet instanceof Presence) {
            Presence presence = (Presence) packet;
            processPresence(presence);
        }


    }

    /**
     * Handles custom IQ results, and any IQ first closes the search dialog. The parsed data is
     * read from static fields filled by the providers (SuState.Provider.suState,
     * OnlineUsers.onlineUsers, NearbyUsers.nearbyUsers), not from the iq object. Online and nearby
     * lists are shown only while the matching activity is on screen; otherwise the shared list is
     * cleared and its rows are dropped.
     */
    private void processIQ(IQ iq) {

        JoChatUtils.dismissDialog(SearchActivity.pd);

        // The cast requires currentContext to be an Activity.
        Activity activity = (Activity) JoChatUtils.currentContext;
        if (iq instanceof SuState) {

            Log.e(TAG,"iq is intance of iq state"+SuState.Provider.suState.getSuState());
            // The value comes from the provider's static instance, not from iq.
            JoChatUtils.suState=SuState.Provider.suState.getSuState();
        }
        if(iq instanceof OnlineUsers){

            if(activity instanceof OnlineActivity){

                ArrayList<OnlineUsers> list = OnlineUsers.onlineUsers;
                // Rows are gathered here and handed to the adapter's list on the UI thread, while
                // the list view reads it.
                final ArrayList<OnlineUsers> found = new ArrayList<OnlineUsers>();
                for(OnlineUsers o:list){

                    // The user's own bare JID, built as username + "@" + server_name, is left out
                    // of the list.
                    if(!o.getJid().equals(SettingsVO.getInstance(c).getUsername()+"@"+JoChatUtils.currentContext.getString(R.string.server_name)))
                        found.add(o);
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if(!OnlineActivity.data.isEmpty()){
                            OnlineActivity.data.clear();
                        }
                        OnlineActivity.data.addAll(found);
                        if(OnlineActivity.adapter!=null)
                            OnlineActivity.adapter.notifyDataSetChanged();

                        // The shared list is cleared only after its rows were copied into found,
                        // so the copy shown in the activity is unaffected.
                        if(!OnlineUsers.onlineUsers.isEmpty())
                            OnlineUsers.onlineUsers.clear();
                    }
                });

            }else{
                if(!OnlineUsers.onlineUsers.isEmpty())
                    OnlineUsers.onlineUsers.clear();
            }

        }else if (iq instanceof NearbyUsers){

            // Rows are shown only when NearbyActivity is on screen, its data list is set and the
            // user's own latitude and longitude are known; if either inner check fails,
            // nearbyUsers is left as it is.
            if(activity instanceof NearbyActivity){

                if(NearbyActivity.data!=null) {

                    ArrayList<NearbyUsers> list = NearbyUsers.nearbyUsers;
                    // Rows are gathered here and handed to the adapter's list on the UI thread,
                    // while the list view reads it.
                    final ArrayList<NearbyUsers> found = new ArrayList<NearbyUsers>();
                    if(JoChatUtils.lat!=null&&JoChatUtils.lon!=null) {
                        // Coordinates are kept as strings and parsed here; a non-numeric value
                        // makes parseDouble throw NumberFormatException.
                        Location myLocation = new Location("myLocation");
                        myLocation.setLongitude(Double.parseDouble(JoChatUtils.lon));
                        myLocation.setLatitude(Double.parseDouble(JoChatUtils.lat));
                        for (NearbyUsers o : list) {

                            if (!o.getJid().equals(SettingsVO.getInstance(JoChatUtils.currentContext).getUsername() + "@" + JoChatUtils.currentContext.getString(R.string.server_name))) {

                                Location otherLocation = new Location("otherLocation");
                                otherLocation.setLatitude(Double.parseDouble(o.getLat()));
                                otherLocation.setLongitude(Double.parseDouble(o.getLon()));
                                // distanceTo returns metres; the value is stored on each row for
                                // display and for the sort below.
                                float distance = myLocation.distanceTo(otherLocation);
                                o.setDistance(distance);
                                found.add(o);
                            }
                        }

                        // Ordered by the natural ordering that NearbyUsers defines.
                        Collections.sort(found);
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                if(!NearbyActivity.data.isEmpty()){
                                    NearbyActivity.data.clear();
                                }
                                NearbyActivity.data.addAll(found);

                                if (NearbyActivity.adapter != null)
                                    NearbyActivity.adapter.notifyDataSetChanged();

                                if (!NearbyUsers.nearbyUsers.isEmpty())
                                    NearbyUsers.nearbyUsers.clear();
                            }
                        });


                    }
                }
            }else if(!NearbyUsers.nearbyUsers.isEmpty())
                NearbyUsers.nearbyUsers.clear();
        }
    }

    /**
     * Acts only on two screens. On another user's profile, any subscription change (subscribe,
     * subscribed, unsubscribe, unsubscribed) reruns showBlock on the UI thread; in a private chat,
     * every presence refreshes the block shortcut and the last-seen line. Presences arriving while
     * other screens are shown have no effect here.
     */
    public void processPresence(Presence p) {

        Presence.Type type = p.getType();
        if(JoChatUtils.currentContext instanceof OthersProfileActivity){
            if(type == Presence.Type.subscribe ||
                    type== Presence.Type.subscribed||type== Presence.Type.unsubscribed||type==Presence.Type.unsubscribe){

                ((Activity)(JoChatUtils.currentContext)).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        OthersProfileActivity.showBlock();
                    }
                });


            }

        }
        if(JoChatUtils.currentContext instanceof PrivateChatActivity){
            Log.i(TAG,"instance of user chat presence");
            ((PrivateChatActivity) JoChatUtils.currentContext).addBlockShortcutController();
            ((PrivateChatActivity) JoChatUtils.currentContext).getLastSeen();
        }




    }

    public void processPrivateMessage(final Message msg) {
        String jid= msg.getFrom();
        // The resource is taken before jid is cut down. From "bob@host/phone" this gives resource
        // "phone" and jid "bob@host"; with no slash, indexOf returns -1, so resource becomes the
        // whole address and jid stays unchanged.
        String resource = jid.substring(jid.indexOf("/")+1);
        if(jid.contains("/"))
            jid=jid.substring(0,jid.indexOf("/"));

        Nick nickExtn = (Nick) msg.getExtension("http://jabber.org/protocol/nick");
        // Legacy delayed-delivery extension; when present, its stamp becomes the date stored on
        // the inbox row.
        DelayInformation delay = msg.getExtension("x","jabber:x:delay");
        if(msg.getBody()==null){
            // Body-less chat messages usually carry a chat-state extension. Only composing and
            // paused change the UI; other states, and messages without one, fall through the switch.
            ChatStateExtension extension = (ChatStateExtension)msg.getExtension("http://jabber.org/protocol/chatstates");
            String type = extension != null ? extension.getElementName() : "";
            final Activity a = (Activity) JoChatUtils.currentContext;
            switch (type) {
                case "composing":


                    if (a instanceof PrivateChatActivity&&PrivateChatActivity.jid.equals(jid))
                        a.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((PrivateChatActivity) a).getSupportActionBar().setSubtitle(JoChatUtils.currentContext.getString(R.string.typing_));
                            }
                        });



                    break;
                case "paused":

                    if(a instanceof PrivateChatActivity&&PrivateChatActivity.jid.equals(jid)){
                        a.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String fullJid= msg.getFrom();
                                // Queried with the full JID, resource included. 0 means online. A
                                // positive idle time in seconds is shown as now minus idle, so 60
                                // reads as one minute ago. Negative values leave the subtitle as is.
                                long idleTime = JoChatUtils.getLastActivity(fullJid);
                                if(idleTime==0)
                                    ((PrivateChatActivity) a).getSupportActionBar().setSubtitle(JoChatUtils.currentContext.getString(R.string.online));
                                if(idleTime>0) {
                                    String date = JoChatUtils.parseDate(System.currentTimeMillis() - idleTime * 1000L);
                                    ((PrivateChatActivity) a).getSupportActionBar().setSubtitle(JoChatUtils.currentContext.getString(R.string.last_seen_) + date);
                                }
                            }
                        });

                    }


                    break;

            }



        }else {
            String senderNickname = nickExtn.getName();
            // Every message with a body is saved before any screen or inbox update.
            savePrivateMessageRecordToDB(msg);
            // A non-empty "data" property starts an ImageDownloader for the name held in the
            // "fileName" property.
            if (JivePropertiesManager.getProperty(msg, "data") != null) {
                if(!JivePropertiesManager.getProperty(msg, "data").equals("")){
                    new ImageDownloader((String) JivePropertiesManager.getProperty(msg, "fileName")).execute();
                }
            }


            // Three cases follow. With the sender's chat open, the message is added on screen and
            // the inbox row gets newMsgIndicator and updateMsgCount false. With another chat open,
            // or no chat screen at all, a notification, sound and vibration are given and both
            // flags are true.
            if (JoChatUtils.currentContext instanceof PrivateChatActivity) {
                if (PrivateChatActivity.jid.equals(jid)) {

                    JoChatUtils.playSound(c);
                    PrivateChatActivity.addMessageOnScreen();
                    if(delay==null) {
                        updateInboxTabRecord(jid, senderNickname, msg.getBody(), false, true, resource, null, false);
                    }else{
                        // A delayed message keeps its original time, formatted as yyyy-MM-dd
                        // HH:mm:ss in the device's default time zone; without delay, null is
                        // passed as date.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        String stamp = dateFormat.format(delay.getStamp());
                        updateInboxTabRecord(jid, senderNickname, msg.getBody(), false, true, resource, stamp, false);
                    }
                    ChatsFragment.updateList();
                    ((PrivateChatActivity) JoChatUtils.currentContext).addBlockShortcutController();
                } else {
                    JoChatUtils.showNotification(JoChatUtils.currentContext.getString(R.string.jo_chat), senderNickname + " " + JoChatUtils.currentContext.getString(R.string.you_have_unread_messages),

                            R.drawable.ic_launcher, "0", c);

                    JoChatUtils.playSound(c);
                    JoChatUtils.vibrate(c);
                    if(delay==null) {

                        updateInboxTabRecord(jid, senderNickname, msg.getBody(), true, true, resource, null, true);
                    }else{
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        String stamp = dateFormat.format(delay.getStamp());
                        updateInboxTabRecord(jid, senderNickname, msg.getBody(), true, true, resource, stamp, true);
                    }
                    ChatsFragment.updateList();
                    // The Chats tab icon is flagged only when another tab is selected.
                    String tag = MainActivity.actionBar.getSelectedTab().getTag().toString();
                    if (!tag.equals(JoChatUtils.currentContext.getString(R.string.tab_name_chats))) {

                        JoChatUtils.updateChatTabIcon(1);
                    }
                }

            } else {
                if(delay==null) {
                    updateInboxTabRecord(jid, senderNickname, msg.getBody(), true, true, resource, null, true);
                }else{
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    String stamp = dateFormat.format(delay.getStamp());
                    updateInboxTabRecord(jid, senderNickname, msg.getBody(), true, true, resource, stamp, true);
                }
                // Uses c rather than currentContext, which may be null on this path, as the check
                // below allows.
                JoChatUtils.showNotification(c.getString(R.string.jo_chat), senderNickname + " " + c.getString(R.string.you_have_unread_messages),

                        R.drawable.ic_launcher, "0", c);
                JoChatUtils.playSound(c);
                JoChatUtils.vibrate(c);
                ChatsFragment.updateList();
                if(JoChatUtils.currentContext!=null) {
                    String tag = MainActivity.actionBar.getSelectedTab().getTag().toString();
                    if (!tag.equals(JoChatUtils.currentContext.getString(R.string.tab_name_chats))) {

                        JoChatUtils.updateChatTabIcon(1);
                    }
                }
            }
        }

    }

    /**
     * Save incoming message to DB
     */
    private void savePrivateMessageRecordToDB(Message msg) {
        PrivateMsgsDataSource.getInstance(JoChatUtils.appContext).savePrivateMessage(msg,false);
    }

    /**
     * Update inbox record in sqlite database
     */
    private void updateInboxTabRecord(String jid, String senderNickname, String msg, boolean newMsgIndicator, boolean updateDate, String resource, String date, boolean updateMsgCount) {
        // Insert or update keyed on the bare JID: the first message from jid creates the inbox row
        // and later ones update it. updateDate is only passed on the update path, and the literal
        // 1 is passed on both.
        if (!InboxTabDataSource.getInstance(JoChatUtils.appContext).jidExist(jid)) {
            InboxTabDataSource.getInstance(JoChatUtils.appContext).saveNewRecord(jid, msg, senderNickname, newMsgIndicator, 1,resource,date,updateMsgCount);
        } else {
            InboxTabDataSource.getInstance(JoChatUtils.appContext).updateRecord(jid, msg, senderNickname, newMsgIndicator, updateDate, 1,resource,date,updateMsgCount);
        }
    }

    /**
     * Stores a received vCard in the profile table and refreshes whichever screen is open.
     */
    public void processVCard(VCard vCard) {
        final String jid;
        String jidTemp=vCard.getFrom();
        // A sender's resource is dropped; a vCard with no sender is filed under the user's own
        // JID, username@server_name.
        if(jidTemp!=null){
            if(jidTemp.contains("/"))
                jidTemp=jidTemp.substring(0,jidTemp.indexOf("/"));

        }else{
            jidTemp= SettingsVO.getInstance(c).getUsername()+"@"+c.getString(R.string.server_name);
        }
        jid=jidTemp;
        // Insert or update keyed on the bare JID, with the fields status, avatar, nickname, age,
        // gender, city and su.
        if (!ProfileTabDataSource.getInstance(JoChatUtils.appContext).jidExistInDB(jid)) {
            new VCardPacketHandler(c).saveVCardRecordToDB(jid, vCard.getField("status"), vCard.getAvatar(), vCard.getField("nickname"),vCard.getField("age"),vCard.getField("gender"),vCard.getField("city"),vCard.getField("su"));
        } else {
            new VCardPacketHandler(c).updateVCardRecordInDB(jid, vCard.getField("status"), vCard.getAvatar(), vCard.getField("nickname"),vCard.getField("age"),vCard.getField("gender"),vCard.getField("city"),vCard.getField("su"));
        }


        // The decoded avatar is cached in memory under the bare JID.
        if(vCard.getAvatar()!=null&&!vCard.getAvatar().equals("")) {
            Bitmap avatar = JoChatUtils.byteArrayToBitmap(vCard.getAvatar());
            MainActivity.bitmapsTempStorage.put(jid, avatar);
        }

        /**
         * Update notify data set change in (jochat members, jochat contacts, main tabs)
         */
        if (JoChatUtils.currentContext != null) {

            ((Activity) (JoChatUtils.currentContext)).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // currentContext is read again when the task runs, so the branch follows the
                    // screen shown at that moment, not when the vCard arrived.
                    Activity activity = (Activity) JoChatUtils.currentContext;
                    if (activity instanceof RoomChatActivity) {

                        RoomChatActivity.adapter.notifyDataSetChanged();


                    } else if (activity instanceof RoomMembersActivity) {

                        RoomMembersActivity.adapter.notifyDataSetChanged();

                    }else if (activity instanceof OthersProfileActivity) {
                        // A profile screen updates only for the vCard of the JID it shows.
                        if(OthersProfileActivity.jid.equals(jid))
                            OthersProfileActivity.fillInfo();

                    }else if(activity instanceof OnlineActivity){

                        OnlineActivity.adapter.notifyDataSetChanged();

                    }else if(activity instanceof NearbyActivity){

                        NearbyActivity.adapter.notifyDataSetChanged();

                    }else if(activity instanceof SearchActivity){

                        SearchActivity.adapter.notifyDataSetChanged();

                    }else if(activity instanceof ContactsActivity){

                        ContactsActivity.adapter.notifyDataSetChanged();

                    }else if(activity instanceof EditProfileActivity){

                        if(EditProfileActivity.jid.equals(jid)){
                           // Reloaded from the database rather than taken from vCard, so the form
                           // shows the row as it was just saved; then the spinner is hidden.
                           VCardVo storedVCard = ProfileTabDataSource.getInstance(JoChatUtils.appContext).getVCardFromDB(jid);
                            EditProfileActivity.fillInfo(storedVCard);
                             activity.setProgressBarIndeterminateVisibility(false);
                        }




                    } else if (activity instanceof MainActivity) {
                        // The tabs' adapters may not exist yet, so each is checked before use.
                        if (ChatsFragment.adapter != null) {
                            ChatsFragment.adapter.notifyDataSetChanged();
                        }
                        if (MembersFragment.adapter != null) {
                            MembersFragment.adapter.notifyDataSetChanged();
                        }
                        if (ContactsFragment.adapter != null) {
                            ContactsFragment.adapter.notifyDataSetChanged();
                        }
                    }
                }
            });



        }

    }
    /**
     * All three roster callbacks do the same: rerun GetRosterAsyncTask with c and, in a private
     * chat, refresh the block shortcut. The addresses passed in are not used.
     */
    @Override
    public void entriesAdded(Collection<String> addresses) {
        Log.i(TAG,"entriesAdded");

        new GetRosterAsyncTask(c).execute();
        if(JoChatUtils.currentContext instanceof PrivateChatActivity){
            ((PrivateChatActivity) JoChatUtils.currentContext).addBlockShortcutController();
        }


    }
    @Override
    public void entriesUpdated(Collection<String> addresses) {
        Log.i(TAG,"entriesUpdated");
        new GetRosterAsyncTask(c).execute();
        if(JoChatUtils.currentContext instanceof PrivateChatActivity){
            ((PrivateChatActivity) JoChatUtils.currentContext).addBlockShortcutController();
        }

    }

    @Override
    public void entriesDeleted(Collection<String> addresses) {
        Log.i(TAG,"entriesDeleted");
        new GetRosterAsyncTask(c).execute();
        if(JoChatUtils.currentContext instanceof PrivateChatActivity){
            ((PrivateChatActivity) JoChatUtils.currentContext).addBlockShortcutController();
        }

    }

    /**
     * Only logs; presence-driven screen updates happen in processPresence.
     */
    @Override
    public void presenceChanged(Presence presence) {

        Log.i(TAG, "presenceChanged " + presence.getFrom());

    }


}
