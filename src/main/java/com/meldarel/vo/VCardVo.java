/*
 * Holds profile card data: avatar bytes, status, nickname, age, gender, city and su. The
 * constructor sends every value through its setter, so the five text fields never hold null;
 * avatar and su are stored exactly as given.
 */
package com.meldarel.vo;

public class VCardVo {
	byte avatar[];
	String status;
	String nickname;
	String age;
	String gender;
	String city;
	String su;

	/**
	 * Key names that match the five normalized text fields.
	 */
	public final static String FIELD_NICKNAME = "nickname";
	public final static String FIELD_AGE = "age";
	public final static String FIELD_GENDER = "gender";
	public final static String FIELD_CITY = "city";
	public final static String FIELD_STATUS = "status";

	public String getSu() {
		return su;
	}

	public void setSu(String su) {
		this.su = su;
	}

	/**
	 * Routing through the setters means a null or whitespace-only status, nickname, age, gender or
	 * city becomes the empty string.
	 */
	public VCardVo(byte avatar[], String status, String nickname, String age,
			String gender, String city, String su) {
		setAvatar(avatar);
		setStatus(status);
		setNickname(nickname);
		setAge(age);
		setGender(gender);
		setCity(city);
		setSu(su);

	}

	public byte[] getAvatar() {
		return avatar;
	}

	public void setAvatar(byte[] avatar) {
		this.avatar = avatar;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		// Whitespace-only input such as "  " becomes "", while non-blank text keeps any
		// surrounding spaces; the null check short-circuits before trim is reached.
		this.status = status == null
				|| (status != null & status.trim().equals("")) ? "" : status;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname == null
				|| (nickname != null & nickname.trim().equals("")) ? ""
				: nickname;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age == null || (age != null & age.trim().equals("")) ? ""
				: age;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender == null || (gender != null & gender.trim().equals(""))? ""
				: gender;

	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		if (city == null || (city != null & city.trim().equals(""))) {
			this.city = "";
		} else {
			this.city = city;
		}
	}

}
