/*
 * Holds one team the user belongs to, parsed from the server's team JSON, plus three counters that
 * start at zero. parse fills the descriptive fields and reduces the nested state object to its
 * value string. It marks personal teams from the type field and reads the notice counts only when
 * present. needCover is supplied by the caller, not read from JSON.
 */
package net.dorrovel.ddl.android.entity;

import java.io.Serializable;

import net.dorrovel.ddl.android.app.AppContext;

import org.json.JSONException;
import org.json.JSONObject;

public class Team implements Serializable {
	String accessType;
	String createTime;
	String creator;
	String defaultMemberAuth;
	String description;
	String displayName;
	String id;
	boolean hangup;
	String name;
	boolean personalTeam;
	String prefix;
	boolean publicTeam;
	String state;
	String type;
	boolean working;
	String needCover;
	/**
	 * These counters stay at zero after parse unless the JSON carries teamNoticeCount.
	 */
	int msgNumber = 0;
	int noticeNumber = 0;
	int updateNumber = 0;
	/**
	 * parse never sets this, so it stays false unless setBeta is called.
	 */
	private boolean isBeta;
	/**
	 * personalTeam comes from the JSON personalTeam flag, while this field comes from type being
	 * "personal". Nothing keeps the two in step, so they can differ.
	 */
	private boolean isPersonal=false;

	public int getMsgNumber() {
		return msgNumber;
	}

	public void setMsgNumber(int msgNumber) {
		this.msgNumber = msgNumber;
	}

	public int getNoticeNumber() {
		return noticeNumber;
	}

	public void setNoticeNumber(int noticeNumber) {
		this.noticeNumber = noticeNumber;
	}

	public int getUpdateNumber() {
		return updateNumber;
	}

	public void setUpdateNumber(int updateNumber) {
		this.updateNumber = updateNumber;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * A stored name of "pan" is replaced and saved as the user value from getAccount plus "_pan".
	 * The change is permanent, and later calls return the rewritten name.
	 */
	public String getName() {
		// AppContext is consulted only when the name is exactly "pan". A null name skips the check
		// and returns null.
		if ("pan".equals(name))
			name = AppContext.getInstance().getAccount() + "_pan";
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getAccessType() {
		return accessType;
	}

	public void setAccessType(String accessType) {
		this.accessType = accessType;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getDefaultMemberAuth() {
		return defaultMemberAuth;
	}

	public void setDefaultMemberAuth(String defaultMemberAuth) {
		this.defaultMemberAuth = defaultMemberAuth;
	}

	public String getNeedCover() {
		return needCover;
	}

	public void setNeedCover(String needCover) {
		this.needCover = needCover;
	}

	public boolean isHangup() {
		return hangup;
	}

	public void setHangup(boolean hangup) {
		this.hangup = hangup;
	}

	public boolean isPersonalTeam() {
		return personalTeam;
	}

	public void setPersonalTeam(boolean personalTeam) {
		this.personalTeam = personalTeam;
	}

	public boolean isWorking() {
		return working;
	}

	public void setWorking(boolean working) {
		this.working = working;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public boolean isPublicTeam() {
		return publicTeam;
	}

	public void setPublicTeam(boolean publicTeam) {
		this.publicTeam = publicTeam;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	/**
	 * Any missing key or wrong type caught here prints the stack trace and returns null, dropping
	 * the partly built team. Callers must check for null.
	 */
	public static Team parse(JSONObject json, String needCover) {
		Team team = null;
		try {
			team = new Team();
			team.setId(json.getString("id"));
			String accessType = json.getString("accessType");
			team.setAccessType(accessType);
			team.setCreateTime(json.getString("createTime"));
			team.setCreator(json.getString("creator"));
			team.setDefaultMemberAuth(json.getString("defaultMemberAuth"));
			team.setDescription(json.getString("description"));
			team.setDisplayName(json.getString("displayName"));
			team.setHangup(json.getBoolean("hangup"));
			team.setName(json.getString("name"));
			team.setPersonalTeam(json.getBoolean("personalTeam"));
			team.setPrefix(json.getString("prefix"));
			team.setPublicTeam(json.getBoolean("publicTeam"));
			// state is a nested object, and only its value string is kept.
			JSONObject state = json.getJSONObject("state");
			team.setState(state.getString("value"));
			team.setType(json.getString("type"));
			// type is read a second time. Only the exact lower-case "personal" sets isPersonal;
			// any other value leaves it false.
			if("personal".equals(json.getString("type"))){
				team.setPersonal(true);
			}
			team.setWorking(json.getBoolean("working"));
			// If teamNoticeCount is present, monitorNoticeCount and personNoticeCount must be
			// present too, or the parse fails and returns null. For example, counts of 3 and 4
			// give noticeNumber 7, and teamNoticeCount becomes updateNumber.
			if (json.has("teamNoticeCount")) {
				team.setUpdateNumber(json.getInt("teamNoticeCount"));
				team.setNoticeNumber(json.getInt("monitorNoticeCount")
						+ json.getInt("personNoticeCount"));
			}

			team.setNeedCover(needCover);
		} catch (JSONException e) {

			e.printStackTrace();
			team = null;
		}
		return team;

	}

	public boolean isBeta() {
		return isBeta;
	}

	public void setBeta(boolean isBeta) {
		this.isBeta = isBeta;
	}

	public boolean isPersonal() {
		return isPersonal;
	}

	public void setPersonal(boolean isPersonal) {
		this.isPersonal = isPersonal;
	}
}
