/*
 * Bean for one tag that also carries the settings of a document-list query. It is Serializable so
 * it can be written out as a whole, and Cloneable so a caller can copy a query and change the copy
 * without touching the original. The sort order is stored as a small code and turned into the
 * server's sort text only by getOrderValue.
 */
package net.dorrovel.ddl.android.entity;

import java.io.Serializable;

/**
 * 文档标签：也用作文档列表的查询条件（标签、文件夹、时间范围、文件类型、排序）。
 */
public class Tag implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/** "sortType" sent for each orderBy code 0..3 */
	private static final String[] ORDER_VALUES = { "timeAsc", "timeDesc",
			"titleAsc", "titleDesc" };
	/** default when setOrderBy was never called: time, newest first */
	private static final int ORDER_DEFAULT = 1;

	private int id;
	private String tid;
	private String groupId;
	private String groupTag;
	private String title;
	private String pinyin;
	private String queryType;
	private String pageType;
	private String timeRange;
	private String count;
	private String createTime;
	private String creator;
	private String sequence;
	/**
	 * TagMenuAdapter shows the group heading above a row only when this is true.
	 */
	private boolean isShow = false;
	/**
	 * Starting at 1 means a new Tag sorts by time, newest first, without setOrderBy being called.
	 */
	private int orderBy = ORDER_DEFAULT;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupTag() {
		return groupTag;
	}

	public void setGroupTag(String groupTag) {
		this.groupTag = groupTag;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public String getQueryType() {
		return queryType;
	}

	public void setQueryType(String queryType) {
		this.queryType = queryType;
	}

	public String getPageType() {
		return pageType;
	}

	public void setPageType(String pageType) {
		this.pageType = pageType;
	}

	public String getTimeRange() {
		return timeRange;
	}

	public void setTimeRange(String timeRange) {
		this.timeRange = timeRange;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	/**
	 * createTime, creator and sequence have setters only; nothing in this class reads them back.
	 */
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public void setSequence(String sequence) {
		this.sequence = sequence;
	}

	public boolean isShow() {
		return isShow;
	}

	public void setShow(boolean isShow) {
		this.isShow = isShow;
	}

	/**
	 * 0 时间升序, 1 时间降序(默认), 2 标题升序, 3 标题降序
	 */
	public void setOrderBy(int orderBy) {
		// No range check is done here; getOrderValue deals with codes outside 0..3.
		this.orderBy = orderBy;
	}

	/**
	 * The server's "sortType" for the order code; an unknown code gives the default "timeDesc".
	 */
	public String getOrderValue() {
		// Example: orderBy 2 gives "titleAsc", while 4 or -1 fails this check and falls back to
		// index 1, "timeDesc".
		if (orderBy < 0 || orderBy >= ORDER_VALUES.length) {
			return ORDER_VALUES[ORDER_DEFAULT];
		}
		return ORDER_VALUES[orderBy];
	}

	@Override
	public Object clone() {
		try {
			// super.clone makes a shallow copy; every field is a primitive or an immutable String,
			// so the copy shares no mutable state with the original.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen: Tag is Cloneable.
			throw new AssertionError(e);
		}
	}
}
