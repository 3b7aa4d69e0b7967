/*
 * Holder pairing a display name with a jid for one search result; both stay null until set.
 */
package com.meldarel.vo;

/**
 * One result of the user search.
 */
public class SearchUserVO {
	String name;
	String jid;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}
}
