/*
 * Holds one chat-list entry as four public strings, set directly or through the all-fields
 * constructor.
 */
package com.meldarel.vo;

public class Chat {
	public String name;
	public String lastMsg;
	public String date;
	public String count;
	
	public Chat() {
		
	}
	
	public Chat(final String name , final String lastMsg , final String date , final String count) {
		this.name = name;
		this.lastMsg = lastMsg;
		this.date = date;
		this.count = count;
	}
}
