/*
 * Mutable holder for one stored private message, filled through setters and read back unchanged;
 * isMe is a string flag, not a boolean, so it is compared with "1" as noted at its getter.
 */
package com.meldarel.vo;

/**
 * One stored message of a private conversation.
 */
public class PrivateMessage {
	String msg;
	String isMe;
	String date;
	String from;
	String nickname;
	/**
	 * Set together with fileName for a picture message and left empty or null for text, so its
	 * emptiness is what marks a text message.
	 */
	String data;
	String fileName;

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	// "1" when the message was sent by the user
	public String getIsMe() {
		return isMe;
	}

	public void setIsMe(String isMe) {
		this.isMe = isMe;
	}

	// yyyy-MM-dd HH:mm:ss
	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	// base64 thumbnail of a picture message, empty or null for text
	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	// name of the full picture under <external storage>/JoChat/
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
