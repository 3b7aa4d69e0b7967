/*
 * Mutable holder for one row of a room's chat; the type string separates ordinary messages from
 * notifications, and me, unlike PrivateMessage's string flag, is a real boolean that defaults to
 * false.
 */
package com.meldarel.vo;

/**
 * One row of a room's chat: a message, or a notification (type "notification") such as a join or
 * leave notice.
 */
public class RoomMessage {
	String type;
	String jid;
	String nickname;
	String msg;
	/**
	 * Free-form text; nothing here checks or parses its format.
	 */
	String time;
	boolean me;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	// occupant jid, the adapter drops any resource
	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	// true when the user sent it
	public boolean isMe() {
		return me;
	}

	public void setMe(boolean me) {
		this.me = me;
	}
}
