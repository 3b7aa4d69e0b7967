/*
 * Starts each screen of the app by building an explicit Intent for the target activity and
 * launching it from JoChatUtils.currentContext, which must point to a live context before any
 * method here is called. Some methods attach string extras that the target screen reads back under
 * fixed keys: "response", "roomId", "roomName", "jid", "nickname" and "resource". Methods that
 * take a jid first cut it at the first slash, so the target receives the bare address.
 */
package com.meldarel.support_classes;

import android.content.Intent;

import com.meldarel.iraqchat.BiggerImageActivity;
import com.meldarel.iraqchat.ContactsActivity;
import com.meldarel.iraqchat.EditProfileActivity;
import com.meldarel.iraqchat.MainActivity;
import com.meldarel.iraqchat.NearbyActivity;
import com.meldarel.iraqchat.OnlineActivity;
import com.meldarel.iraqchat.OthersProfileActivity;
import com.meldarel.iraqchat.PrivateChatActivity;
import com.meldarel.iraqchat.RoomChatActivity;
import com.meldarel.iraqchat.RoomMembersActivity;
import com.meldarel.iraqchat.SearchActivity;
import com.meldarel.iraqchat.SelectCountryActivity;
import com.meldarel.iraqchat.SettingsActivity;
import com.meldarel.registration.NicknameActivity;
import com.meldarel.registration.PhoneNumberActivity;
import com.meldarel.registration.PinVerificationActivity;
import com.meldarel.registration.TearmsAndConditionsActivity;

/**
 * This class handles navigation between the application activities.
 */
public class ActivitiesNavigation {

    public static void showTearmsAndConditionsActivity() {
        JoChatUtils.currentContext.startActivity(new Intent(JoChatUtils.currentContext,
                TearmsAndConditionsActivity.class));
    }

    public static void showSelectCountryActivity() {
        JoChatUtils.currentContext.startActivity(new Intent(JoChatUtils.currentContext, SelectCountryActivity.class));
    }

    public static void showPhoneNumberActivity() {
        JoChatUtils.currentContext.startActivity(new Intent(JoChatUtils.currentContext, PhoneNumberActivity.class));
    }

    public static void showPinVerificationActivity() {
        JoChatUtils.currentContext.startActivity(new Intent(JoChatUtils.currentContext, PinVerificationActivity.class));
    }

    /**
     * Forwards the response string unchanged to the nickname screen under the "response" key.
     */
    public static void showNicknameActivity(String response) {
        Intent i = new Intent(JoChatUtils.currentContext, NicknameActivity.class);
        i.putExtra("response", response);
        JoChatUtils.currentContext.startActivity(i);
    }

    /**
     * Starts the main screen with no extras; ConnectionHandler calls this after login when
     * JoChatUtils.showMainActivity is set.
     */
    public static void showMainActivity() {
        Intent i = new Intent(JoChatUtils.currentContext, MainActivity.class);
        JoChatUtils.currentContext.startActivity(i);
    }

    /**
     * RoomChatActivity gets the room only through these two extras, roomId and roomName.
     */
    public static void showRoomChatActivity(String roomId, String roomName) {
        Intent i = new Intent(JoChatUtils.currentContext, RoomChatActivity.class);
        i.putExtra("roomId", roomId);
        i.putExtra("roomName", roomName);
        JoChatUtils.currentContext.startActivity(i);
    }

    public static void showRoomMemebersActivity() {
        Intent i = new Intent(JoChatUtils.currentContext, RoomMembersActivity.class);
        JoChatUtils.currentContext.startActivity(i);
    }

    /**
     * The jid must be non-null because contains is called on it; the nickname is passed as given.
     */
    public static void showProfileActivity(String nickname, String jid) {
        Intent i = new Intent(JoChatUtils.currentContext, OthersProfileActivity.class);
        // Keeps everything before the first slash, e.g. "user@host/mobile" becomes "user@host"; a
        // jid without a slash passes unchanged.
        i.putExtra("jid", jid.contains("/") ? jid.substring(0, jid.indexOf("/")) : jid);
        i.putExtra("nickname", nickname);
        JoChatUtils.currentContext.startActivity(i);
    }

    public static void showBiggerImage(String jid) {
        Intent i = new Intent(JoChatUtils.currentContext, BiggerImageActivity.class);
        // Same bare-jid cut as the profile screen, so the image screen is keyed by the account
        // address without a resource part.
        i.putExtra("jid", jid.contains("/") ? jid.substring(0, jid.indexOf("/")) : jid);
        JoChatUtils.currentContext.startActivity(i);
    }

    /**
     * The jid extra loses any part after its first slash, so the resource argument is the only
     * resource value the chat screen receives.
     */
    public static void showPrivateChatActivity(String jid, String nickname, String resource) {
        Intent i = new Intent(JoChatUtils.currentContext, PrivateChatActivity.class);
        i.putExtra("jid", jid.contains("/") ? jid.substring(0, jid.indexOf("/")) : jid);
        i.putExtra("nickname", nickname);
        i.putExtra("resource", resource);
        JoChatUtils.currentContext.startActivity(i);
    }

    public static void showContactsActivity() {
        Intent i = new Intent(JoChatUtils.currentContext, ContactsActivity.class);
        JoChatUtils.currentContext.startActivity(i);
    }

    public static void showEditProfile() {
        Intent i = new Intent(JoChatUtils.currentContext, EditProfileActivity.class);
        JoChatUtils.currentContext.startActivity(i);
    }

    public static void showSettings() {
        Intent i = new Intent(JoChatUtils.currentContext, SettingsActivity.class);
        JoChatUtils.currentContext.startActivity(i);
    }

    public static void showOlineActivity() {
        Intent i = new Intent(JoChatUtils.currentContext, OnlineActivity.class);
        JoChatUtils.currentContext.startActivity(i);
    }

    public static void showNearbyActivity() {
        Intent i = new Intent(JoChatUtils.currentContext, NearbyActivity.class);
        JoChatUtils.currentContext.startActivity(i);
    }

    public static void showSearchActivity() {
        Intent i = new Intent(JoChatUtils.currentContext, SearchActivity.class);
        JoChatUtils.currentContext.startActivity(i);
    }

}
