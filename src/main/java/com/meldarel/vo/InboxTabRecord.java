/*
 * Plain mutable holder for one chats-tab row: every field stays null, or 0 for count, until its
 * setter runs, and each getter returns exactly what was set, so the code that fills it decides
 * every value.
 */
package com.meldarel.vo;

/**
 * One row of the chats tab (inbox): the last message of a conversation and its unread count.
 */
public class InboxTabRecord {
	String jid;
	String newIndocator;
	String lastMsg;
	String nickname;
	/**
	 * Text in the format noted at its getter; because every field has a fixed width, such strings
	 * sort in time order when compared as plain strings.
	 */
	String date;
	int count;
	String resource;

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	// "1" when the conversation has unread messages
	public String getNewIndocator() {
		return newIndocator;
	}

	public void setNewIndocator(String newIndocator) {
		this.newIndocator = newIndocator;
	}

	public String getLastMsg() {
		return lastMsg;
	}

	public void setLastMsg(String lastMsg) {
		this.lastMsg = lastMsg;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	// yyyy-MM-dd HH:mm:ss
	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}
}
