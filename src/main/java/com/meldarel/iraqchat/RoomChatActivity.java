package com.meldarel.iraqchat;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.meldarel.adapters.RoomMessagesAdapter;
import com.meldarel.http_async_tasks.GetVcardAsyncTask;
import com.meldarel.http_async_tasks.JoinRoomAsyncTask;
import com.meldarel.sqlite_db.ProfileTabDataSource;
import com.meldarel.support_classes.ActivitiesNavigation;
import com.meldarel.support_classes.JoChatUtils;
import com.meldarel.support_classes.SettingsVO;
import com.meldarel.vo.RoomMessage;
import com.facebook.AppEventsLogger;

import java.util.ArrayList;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.muc.DefaultParticipantStatusListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;

/**
 * Chat of one room, opened with "roomId" (the room JID) and "roomName". Only one room is joined at a
 * time; going back keeps the user in the room (the rooms list offers "leave"), so the room, its
 * rows and the adapter are static and outlive the screen.
 */
public class RoomChatActivity extends ActionBarActivity {

	private static final String TAG = "RoomChatActivity";
	public static MultiUserChat muc;
	public static RoomMessagesAdapter adapter;
	static ArrayList<RoomMessage> data = new ArrayList<RoomMessage>();
	static RoomChatActivity instance;
	ListView list;
	EditText msgBox;

	public static RoomChatActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_room_chat);

		Bundle extras = getIntent().getExtras();
		String roomId = extras.getString("roomId");
		setTitle(extras.getString("roomName"));

		// one room at a time: leave the other one first
		if (JoChatUtils.inRoom && !roomId.equals(JoChatUtils.roomID) && instance != null) {
			instance.leaveRoom();
		}
		instance = this;
		// JoinRoomAsyncTask shows its dialog on the current context
		JoChatUtils.currentContext = this;

		list = (ListView) findViewById(R.id.messages_list);
		msgBox = (EditText) findViewById(R.id.msg_et);
		adapter = new RoomMessagesAdapter(this, R.layout.room_message_custom_item_left, data);
		list.setAdapter(adapter);

		if (JoChatUtils.inRoom && muc != null && muc.isJoined()) {
			// back in the joined room
			updateOccupentsCount();
		} else {
			data.clear();
			adapter.notifyDataSetChanged();
			muc = new MultiUserChat(JoChatUtils.connection, roomId);
			addRoomListeners(muc);
			new JoinRoomAsyncTask(muc, roomId).execute();
		}
	}

	/**
	 * Added before the join, so the history the room sends on entering is shown too. Both
	 * listeners run on Smack's thread and post the rows to the UI thread.
	 */
	private void addRoomListeners(final MultiUserChat room) {
		room.addMessageListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				Message msg = (Message) packet;
				if (msg.getBody() == null) {
					return;
				}
				String nick = StringUtils.parseResource(msg.getFrom());
				// JoinRoomAsyncTask joins with this nickname
				boolean isMe = nick.equals(SettingsVO.getInstance(instance).getNickname());
				String jid;
				if (isMe) {
					jid = SettingsVO.getInstance(instance).getUsername() + "@"
							+ instance.getString(R.string.server_name);
				} else {
					// the real JID (non-anonymous room) keys the avatar; the room JID if gone
					Occupant occupant = room.getOccupant(msg.getFrom());
					jid = occupant != null && occupant.getJid() != null ? occupant.getJid() : msg.getFrom();
				}
				// history carries its original time
				DelayInformation delay = (DelayInformation) msg.getExtension("delay", "urn:xmpp:delay");
				long time = delay != null ? delay.getStamp().getTime() : System.currentTimeMillis();

				final RoomMessage row = new RoomMessage();
				row.setType("message");
				row.setMe(isMe);
				row.setJid(jid);
				row.setNickname(nick);
				row.setMsg(msg.getBody());
				row.setTime(JoChatUtils.getDate(time, "hh:mm a"));
				instance.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (muc == room) {
							data.add(row);
							adapter.notifyDataSetChanged();
						}
					}
				});
			}
		});
		room.addParticipantStatusListener(new DefaultParticipantStatusListener() {
			@Override
			public void joined(String participant) {
				showParticipantNotice(room, participant, R.string.room_chat_joined_notice);
			}

			@Override
			public void left(String participant) {
				showParticipantNotice(room, participant, R.string.room_chat_left_notice);
			}
		});
	}

	/**
	 * The occupants already there when we enter are reported as joining too; JoinRoomAsyncTask
	 * sets inRoom after the join, so only later comings and goings get a row.
	 */
	private static void showParticipantNotice(final MultiUserChat room, String participant, int textId) {
		if (!JoChatUtils.inRoom || muc != room
				|| participant.equals(room.getRoom() + "/" + room.getNickname())) {
			return;
		}
		final String text = instance.getString(textId, StringUtils.parseResource(participant));
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (muc == room) {
					addNotification(text);
					updateOccupentsCount();
					requestVCards();
				}
			}
		});
	}

	private static void addNotification(String text) {
		RoomMessage row = new RoomMessage();
		row.setType("notification");
		row.setMsg(text);
		data.add(row);
		adapter.notifyDataSetChanged();
	}

	public static void addMeAsJoinedTheRoom() {
		addNotification(instance.getString(R.string.room_chat_you_joined));
	}

	public static void updateOccupentsCount() {
		instance.getSupportActionBar().setSubtitle(
				instance.getString(R.string.room_chat_occupants_count, muc.getOccupantsCount()));
	}

	/**
	 * Asks once for the vCard of every occupant whose profile is not stored yet; the adapter shows
	 * the avatars when PacketsHandler has stored them.
	 */
	public static void requestVCards() {
		for (String user : muc.getOccupants()) {
			Occupant occupant = muc.getOccupant(user);
			if (occupant == null || occupant.getJid() == null) {
				continue;
			}
			String jid = StringUtils.parseBareAddress(occupant.getJid());
			if (!ProfileTabDataSource.getInstance(JoChatUtils.appContext).jidExistInDB(jid)
					&& GetVcardAsyncTask.isNewRequest(jid)) {
				new GetVcardAsyncTask(jid).execute();
			}
		}
	}

	/**
	 * Also called from the rooms list, where this screen may be closed already.
	 */
	public void leaveRoom() {
		try {
			muc.leave();
		} catch (NotConnectedException e) {
			e.printStackTrace();
		}
		JoChatUtils.inRoom = false;
		JoChatUtils.roomID = null;
		data.clear();
		adapter.notifyDataSetChanged();
		finish();
	}

	/**
	 * The room echoes our own message back, and the listener shows it then.
	 */
	public void sendMessage(View v) {
		String msg = msgBox.getText().toString();
		if (msg.trim().equals("") || !muc.isJoined()) {
			return;
		}
		try {
			muc.sendMessage(msg);
			msgBox.setText("");
		} catch (XMPPException e) {
			e.printStackTrace();
		} catch (NotConnectedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.room_chat, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.room_members:
			ActivitiesNavigation.showRoomMemebersActivity();
			return true;
		case R.id.leave_room:
			leaveRoom();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
		JoChatUtils.currentContext = RoomChatActivity.this;
		// rows that came while another screen was in front
		adapter.notifyDataSetChanged();
		if (muc.isJoined()) {
			updateOccupentsCount();
		}
		try {
			JoChatUtils.sendAvailablePresence();
		} catch (NotConnectedException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this, getString(R.string.facebook_app_id));
	}

	@Override
	protected void onUserLeaveHint() {
		try {
			JoChatUtils.sendAwayPresence();
		} catch (NotConnectedException e) {
			e.printStackTrace();
		}
		super.onUserLeaveHint();
	}
}
