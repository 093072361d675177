/*
 * Represents one item from the server, such as a page, file or folder, with its ids, edit history,
 * sharing details and size. parse reads a JSON object into a new instance. Two setters also set
 * isPic as a side effect: setFileType checks the declared type and setTitle checks the title's
 * extension, each against the image list. These paths only ever switch isPic on. A document once
 * marked as a picture stays marked unless setPic(false) is called.
 */
package net.dorrovel.ddl.android.entity;

import java.io.Serializable;
import java.util.ArrayList;

import net.dorrovel.ddl.android.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Document implements Serializable {
	// 文档id
	String rId;
	String tId;
	String title;
	String creator;
	String creatorName;
	String createTime;
	String lastEditor;
	String lastEditName;
	String lastEditTime;
	/**
	 * A document not filled by parse reports version "1".
	 */
	String lastVersion = "1";
	String itemType;
	String fileType;
	String itemId;
	private String status;
	boolean isPage;
	boolean isFile;
	boolean isBundle;
	boolean isShow;
	String tagMap;
	String bId;
	String orderDate;
	ArrayList<String> markedUserSet;
	boolean isDelete = false;
	String shareTime;
	String shareUid;
	String sharePassword;
	String shareName;
	String shareUrl;
	String shareId;
	/**
	 * Shared by all instances. Lower-cased types and extensions are tested against this
	 * comma-separated text with String.contains.
	 */
	private static String images = "bmp,jpg,jpeg,png,gif";
	String size = "";
	/**
	 * -1 means the length was never set. parse sets it only when the JSON has a size key.
	 */
	long length = -1;
	String parentRid = "";
	boolean isPic = false;

	public String getShareTime() {
		return shareTime;
	}

	public void setShareTime(String shareTime) {
		this.shareTime = shareTime;
	}

	public String getShareUid() {
		return shareUid;
	}

	public void setShareUid(String shareUid) {
		this.shareUid = shareUid;
	}

	public String getSharePassword() {
		return sharePassword;
	}

	public void setSharePassword(String sharePassword) {
		this.sharePassword = sharePassword;
	}

	public String getShareName() {
		return shareName;
	}

	public void setShareName(String shareName) {
		this.shareName = shareName;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}

	public String getShareId() {
		return shareId;
	}

	public void setShareId(String shareId) {
		this.shareId = shareId;
	}

	public boolean isDelete() {
		return isDelete;
	}

	public void setIsDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}

	public boolean isShow() {
		return isShow;
	}

	public void setShow(boolean isShow) {
		this.isShow = isShow;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
		// fileType must not be null, since a null passes the empty check and reaches toLowerCase.
		// An empty type leaves isPic unchanged. For example, "PNG" becomes "png", is found in the
		// list, and isPic turns true.
		if (!"".equals(fileType) && images.contains(fileType.toLowerCase())) {
			setPic(true);
		}
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setOrderDate(String orderDate) {
		this.orderDate = orderDate;
	}

	public String getItemType() {
		return itemType;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	public boolean isPage() {
		return isPage;
	}

	public void setPage(boolean isPage) {
		this.isPage = isPage;
	}

	public boolean isFile() {
		return isFile;
	}

	public void setFile(boolean isFile) {
		this.isFile = isFile;
	}

	public boolean isBundle() {
		return isBundle;
	}

	public void setBundle(boolean isBundle) {
		this.isBundle = isBundle;
	}

	public void setLastEditor(String lastEditor) {
		this.lastEditor = lastEditor;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getLastEditTime() {
		return lastEditTime;
	}

	public void setLastEditTime(String lastEditTime) {
		this.lastEditTime = lastEditTime;
	}

	public String getLastEditName() {
		return lastEditName;
	}

	public void setLastEditName(String lastEditName) {
		this.lastEditName = lastEditName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		// A null title is ignored, so the previous title and isPic are kept.
		if (title != null) {
			// The ".dsf" marker is removed before the extension is taken, so "photo.jpg.dsf" is
			// tested as "photo.jpg". Any dot in the returned extension is stripped before the
			// lookup, so ".jpg" and "jpg" both match.
			String tail = FileUtils.getFileExtension(title.replace(".dsf", ""));
			if (tail != null && images.contains(tail.replace(".", "").toLowerCase())) {
				setPic(true);
			}
			this.title = title;
		}

	}

	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	public String getbId() {
		return bId;
	}

	public void setbId(String bId) {
		this.bId = bId;
	}

	public String gettId() {
		return tId;
	}

	public void settId(String tId) {
		this.tId = tId;
	}

	public String getrId() {
		return rId;
	}

	public void setrId(String rId) {
		this.rId = rId;
	}

	public String getLastVersion() {
		return lastVersion;
	}

	public void setLastVersion(String lastVersion) {
		this.lastVersion = lastVersion;
	}


	/**
	 * Unlike the Comment and Team parsers, a missing required key throws JSONException to the
	 * caller instead of returning null. folder and page default to false when absent, and status
	 * and tid stay null when absent.
	 */
	public static Document parse(JSONObject jsonObj) throws JSONException {
		Document doc = new Document();
		doc.setbId(jsonObj.getString("bid"));
		if (jsonObj.has("folder")) {
			doc.setBundle(jsonObj.getBoolean("folder"));
		} else {
			doc.setBundle(false);
		}
		doc.setCreateTime(jsonObj.getString("createTime"));
		doc.setCreatorName(jsonObj.getString("creatorName"));
		doc.setFile(jsonObj.getBoolean("file"));
		doc.setFileType(jsonObj.getString("fileType"));
		// rid is stored twice, as itemId and again as rId below.
		doc.setItemId(jsonObj.getString("rid"));
		doc.setItemType(jsonObj.getString("itemType"));
		doc.setLastEditName(jsonObj.getString("lastEditorName"));
		doc.setLastEditor(jsonObj.getString("lastEditor"));
		doc.setLastEditTime(jsonObj.getString("lastEditTime"));
		doc.setLastVersion(jsonObj.getString("lastVersion"));
		doc.setrId(jsonObj.getString("rid"));
		doc.setShow(false);
		if (jsonObj.has("status"))
			doc.setStatus(jsonObj.getString("status"));
		if (jsonObj.has("tid")) {
			doc.settId(jsonObj.getString("tid"));
		}
		// Both the title and the earlier fileType can switch isPic on. Their order does not
		// matter, because neither one clears it.
		doc.setTitle(jsonObj.getString("title"));
		if (jsonObj.has("page")) {
			doc.setPage(jsonObj.getBoolean("page"));
		} else {
			doc.setPage(false);
		}
		// size is read twice: as a long for the exact byte length, and as a double passed to
		// FileUtils.getFileSize for the size text. Without the key, length stays -1 and size stays
		// empty.
		if (jsonObj.has("size")) {
			doc.setLength(jsonObj.getLong("size"));
			doc.setSize(FileUtils.getFileSize(jsonObj.getDouble("size")));

		}
		return doc;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getParentRid() {
		return parentRid;
	}

	public void setParentRid(String parentRid) {
		this.parentRid = parentRid;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public boolean isPic() {
		return isPic;
	}

	public void setPic(boolean isPic) {
		this.isPic = isPic;
	}

	/**
	 * Only the title decides this: a title ending in ".dsf" counts as encrypted. If no title was
	 * ever set, this throws NullPointerException, because setTitle ignores null.
	 */
	public boolean isEncrypt() {
		return getTitle().endsWith(".dsf");
	}
}
