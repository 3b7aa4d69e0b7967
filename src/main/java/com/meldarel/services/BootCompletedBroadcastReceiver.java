/*
 * Starts XmppConnectionService whenever any broadcast reaches this receiver, ignoring the intent's
 * action and extras.
 */
package com.meldarel.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Intent startServiceIntent = new Intent(context, XmppConnectionService.class);

		context.startService(startServiceIntent);
		
	}
}
