/*
 * Every setter only records its value under the account id; nothing is sent to TalkingData.
 */
package com.tendcloud.tenddata;

/**
 * Stand-in for TalkingData's account (not served here): records its calls in TalkingDataGA.calls.
 */
public class TDGAAccount {
	public enum AccountType {
		REGISTERED, TYPE1, TYPE2
	}

	public enum Gender {
		MALE, FEMALE
	}

	private final String id;

	private TDGAAccount(String id) {
		this.id = id;
	}

	public static TDGAAccount setAccount(String id) {
		TalkingDataGA.calls.add("setAccount " + id);
		return new TDGAAccount(id);
	}

	private void record(String what) {
		TalkingDataGA.calls.add(id + " " + what);
	}

	public void setAccountType(AccountType type) {
		record("accountType " + type);
	}

	public void setAccountName(String name) {
		record("accountName " + name);
	}

	public void setLevel(int level) {
		record("level " + level);
	}

	public void setGameServer(String server) {
		record("gameServer " + server);
	}

	public void setAge(int age) {
		record("age " + age);
	}

	public void setGender(Gender gender) {
		record("gender " + gender);
	}
}
