/*
 * Receives privacy-list callbacks from Smack's privacy list manager and only logs which one fired;
 * neither the list name nor its items are used.
 */
package com.meldarel.support_classes;

import android.util.Log;

import java.util.List;

import org.jivesoftware.smackx.privacy.PrivacyListListener;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;

public class PrivacyListManagerHandler implements PrivacyListListener {
    @Override
    public void setPrivacyList(String listName, List<PrivacyItem> list) {
        Log.i("privacy list manager handler", "setPrivacyList");

    }

    @Override
    public void updatedPrivacyList(String listName) {
        Log.i("privacy list manager handler","updatedPrivacyList");

    }
}
