/*
 * Holds one comment from a sender to an optional receiver. pars builds it from a JSON object,
 * copying the top-level id, content and createTime and six fields each from the nested sender and
 * receiver objects. The isReciver flag is derived from the receiver uid, so it is only meaningful
 * after setReciverUid has run.
 */
package net.dorrovel.ddl.android.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Serializable {
	String content;
	String createTime;
	String id;
	String reciverEmail;
	String reciverId;
	String reciverName;
	String reciverPic;
	String reciverPinYin;
	String reciverUid;
	String senderEmail;
	String senderId;
	String senderName;
	String senderPic;
	String senderPinYin;
	String senderUid;
	/**
	 * Starts false and has no setter of its own; setReciverUid is the only code that changes it.
	 */
	boolean isReciver = false;

	public boolean isReciver() {
		return isReciver;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getSenderPic() {
		return senderPic;
	}

	public void setSenderPic(String senderPic) {
		this.senderPic = senderPic;
	}

	public String getSenderUid() {
		return senderUid;
	}

	public void setSenderUid(String senderUid) {
		this.senderUid = senderUid;
	}

	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public String getSenderEmail() {
		return senderEmail;
	}

	public void setSenderEmail(String senderEmail) {
		this.senderEmail = senderEmail;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public String getSenderPinYin() {
		return senderPinYin;
	}

	public void setSenderPinYin(String senderPinYin) {
		this.senderPinYin = senderPinYin;
	}

	public String getReciverPic() {
		return reciverPic;
	}

	public void setReciverPic(String reciverPic) {
		this.reciverPic = reciverPic;
	}

	public String getReciverUid() {
		return reciverUid;
	}

	public void setReciverUid(String reciverUid) {
		// Any uid other than the empty string or the text "null" marks the comment as having a
		// receiver. A Java null also counts, because equals on a literal returns false for null.
		// For example, "null" gives false and "42" gives true.
		if (!"".equals(reciverUid) && !"null".equals(reciverUid)) {
			isReciver = true;
		} else {
			isReciver = false;
		}
		this.reciverUid = reciverUid;
	}

	public String getReciverId() {
		return reciverId;
	}

	public void setReciverId(String reciverId) {
		this.reciverId = reciverId;
	}

	public String getReciverEmail() {
		return reciverEmail;
	}

	public void setReciverEmail(String reciverEmail) {
		this.reciverEmail = reciverEmail;
	}

	public String getReciverName() {
		return reciverName;
	}

	public void setReciverName(String reciverName) {
		this.reciverName = reciverName;
	}

	public String getReciverPinYin() {
		return reciverPinYin;
	}

	public void setReciverPinYin(String reciverPinYin) {
		this.reciverPinYin = reciverPinYin;
	}

	/**
	 * Every key read here is required. If one is missing, or sender or receiver is not an object,
	 * the JSONException is caught and its stack trace printed. The method then returns null
	 * instead of a partly filled comment, so callers must check for null.
	 */
	public static Comment pars(JSONObject json) {
		Comment comment = null;
		try {
			comment = new Comment();
			comment.setId(json.getString("id"));
			comment.setContent(json.getString("content"));
			comment.setCreateTime(json.getString("createTime"));
			JSONObject sender = json.getJSONObject("sender");
			comment.setSenderEmail(sender.getString("email"));
			comment.setSenderId(sender.getString("id"));
			comment.setSenderName(sender.getString("name"));
			comment.setSenderPic(sender.getString("picture"));
			comment.setSenderPinYin(sender.getString("pinyin"));
			comment.setSenderUid(sender.getString("uid"));
			JSONObject reciver = json.getJSONObject("receiver");
			comment.setReciverEmail(reciver.getString("email"));
			comment.setReciverId(reciver.getString("id"));
			comment.setReciverName(reciver.getString("name"));
			comment.setReciverPic(reciver.getString("picture"));
			comment.setReciverPinYin(reciver.getString("pinyin"));
			// org.json's getString can return a JSON null as the text "null". setReciverUid treats
			// that text as no receiver, so isReciver ends up false.
			comment.setReciverUid(reciver.getString("uid"));
		} catch (JSONException e) {
			comment = null;
			e.printStackTrace();
		}
		return comment;
	}
}
