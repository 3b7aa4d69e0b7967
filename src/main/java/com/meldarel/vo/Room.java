/*
 * Holds a room's name, description, id and user count as strings; sorting puts rooms with more
 * users first.
 */
package com.meldarel.vo;

public class Room implements Comparable<Room>{
	public String name;
	public String desc;
	public String id;
	public String usersCount;
	
	public Room() {
		
	}
	public Room(final String name , final String desc , final String id , final String count) {
		this.name= name;
		this.desc= desc;
		this.id = id;
		this.usersCount = count;
	}
	@Override
	public int compareTo(Room another) {
		// Subtracts this count from the other's, so 10 users sorts before 3; a non-numeric count
		// throws NumberFormatException.
		int compare =  Integer.parseInt(another.usersCount) - Integer.parseInt(usersCount);
		return compare;
	}
}
